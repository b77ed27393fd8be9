package com.misalio.enums;

/**
 * Define toolbar states
 */
public enum ToolbarState {
    /**
     * Plain, skip and settings states; any behaviour tied to each state is handled by whoever
     * switches on this value.
     */
    PLAIN, SKIP, SETTINGS
}
