/*
 * Tracks when a base URL entry expires and pushes that time out when it is close to running out.
 */
package com.sollaren.customappbuilder.models;

public class BaseUrlItem extends BaseModel
{
    /**
     * 10 minutes in millis
     */
    private static final int EXPIRATION_AGE_LIMIT = 1000 * 60 * 10;

    /**
     * 30 minutes in millis
     */
    private static final int EXPIRATION_OFFSET = 1000 * 60 * 30;

    private CustomDateTime Expiration;

    /**
     * Returns true and moves Expiration to now plus 30 minutes when fewer than 10 minutes remain
     * or the time has passed. For example, with 5 minutes left the new expiry is 30 minutes away.
     * Expiration must be set before the call, since it is dereferenced.
     */
    public boolean checkExpirationDate() {
        CustomDateTime currentDateTime = CustomDateTime.nowUtc();
        if((Expiration.getMillis() - currentDateTime.getMillis()) < EXPIRATION_AGE_LIMIT) {
            Expiration = currentDateTime.plusMillis(EXPIRATION_OFFSET);
            return true;
        }
        return false;
    }

    public CustomDateTime getExpiration() {
        return Expiration;
    }

    public void setExpiration(CustomDateTime Expiration) {
        this.Expiration = Expiration;
    }
}
