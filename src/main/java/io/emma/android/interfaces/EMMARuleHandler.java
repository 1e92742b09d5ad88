package io.emma.android.interfaces;

import io.emma.android.model.internal.EMMARule;

/**
 * Receives the rules that the server sends back.
 */
public interface EMMARuleHandler {
    /**
     * Receives one rule per call, never a list.
     */
    void onRuleReceived(EMMARule rule);
}
