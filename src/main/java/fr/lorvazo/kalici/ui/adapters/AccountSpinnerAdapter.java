package fr.lorvazo.kalici.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import fr.lorvazo.kalici.models.freebox.FbxAccounts;

import java.util.List;

/**
 * Lists the accounts in the action bar's list navigation, each by its name. The caller's list ends
 * with the "add account" entry.
 */
public class AccountSpinnerAdapter extends ArrayAdapter<FbxAccounts.Account> {

    public AccountSpinnerAdapter(Context context, List<FbxAccounts.Account> accounts) {
        super(getThemedContext(context), android.R.layout.simple_spinner_item, accounts);
    }

    /**
     * The rows sit in the action bar, so they take its theme (light text on the dark bar) rather
     * than the activity's.
     */
    private static Context getThemedContext(Context context) {
        return context instanceof Activity ? ((Activity) context).getActionBar().getThemedContext() : context;
    }
}
