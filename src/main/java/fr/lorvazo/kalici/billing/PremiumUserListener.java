/*
 * Told whether the premium purchase was found; yes carries its purchase data.
 */
package fr.lorvazo.kalici.billing;

public interface PremiumUserListener {
    void yes(String purchaseData);
    void no();
}
