// Stand-in for the Capacitor web bridge's PermissionState (see README: stubs/).
package com.getcapacitor;

/**
 * Only two states here; Capacitor also has PROMPT and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
