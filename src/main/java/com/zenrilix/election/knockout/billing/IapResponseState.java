/*
 * Lists the three outcomes of an in-app purchase response: success, failure or cancellation.
 */
package com.zenrilix.election.knockout.billing;

public enum IapResponseState
{
    IapResponseStateSuccess,
    IapResponseStateFailure,
    IapResponseStateCancelled
}
