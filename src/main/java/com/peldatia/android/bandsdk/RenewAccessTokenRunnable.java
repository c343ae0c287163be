/*
 * Runs on the token renewer's looper and passes the access token current at that moment to
 * renewAccessToken.
 */
package com.peldatia.android.bandsdk;

final class RenewAccessTokenRunnable implements Runnable
{

    private BandCacheThread owner;

    RenewAccessTokenRunnable(BandCacheThread owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.tokenRenewer.renewAccessToken(owner.bandManager.getAccessToken());
    }

}
