package phone;

import fr.lorvazo.kalici.KaliciApplication;

/** The app as the phone starts it: the phone's part is set up first, then the app's own onCreate runs. */
public class PhoneApplication extends KaliciApplication {

    @Override
    public void onCreate() {
        Phone.setUp(this);
        super.onCreate();
    }
}
