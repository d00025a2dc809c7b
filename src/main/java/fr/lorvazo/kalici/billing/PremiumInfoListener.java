/*
 * Receives the premium product's store details as parsed JSON.
 */
package fr.lorvazo.kalici.billing;

import org.json.JSONObject;

public interface PremiumInfoListener {
    public void info(JSONObject data);
}
