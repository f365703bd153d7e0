package com.obleno.obfuscated.k;

/**
 * Lifecycle interface with initialize, cleanup and a boolean query. Two methods take an a_3, which
 * receives a boolean state through onUpdateProcessState.
 */
public interface a_2 {
    void a(a_3 processStateListener);
    void cleanup();
    void initialize();
    boolean a();
    void b(a_3 processStateListener);

    public interface a_3 {
        void onUpdateProcessState(boolean processState);
    }
}
