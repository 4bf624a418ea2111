/*
 * Picks the billing backend from the application's store version: Amazon billing for the Amazon
 * build and Google billing v3 for every other value. The context's application context must be a
 * KnockoutApplication, or the cast throws.
 */
package com.zenrilix.election.knockout.billing;

import android.content.Context;

import com.zenrilix.election.knockout.Constants;
import com.zenrilix.election.knockout.KnockoutApplication;
import com.zenrilix.election.knockout.billing.amazon.AmazonBilling;
import com.zenrilix.election.knockout.billing.google_v3.GoogleBillingV3;

public class BillingFactory
{

    public static BillingInterface makeBillingInterface(Context context)
    {
        KnockoutApplication app = (KnockoutApplication) context.getApplicationContext();
        BillingInterface billing;

        if(app.getAppStoreVersion() == Constants.Version.AMAZON)
        {
            billing = new AmazonBilling();
        }
        else
        {
            billing = new GoogleBillingV3();
        }

        return billing;
    }
}
