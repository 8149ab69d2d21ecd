package dev.garnevel.api.v1.server;

/** Receives server-observed add-on setting changes. */
@FunctionalInterface
public interface AddonSettingServerChangeListener {
    /**
     * A runtime exception thrown here is logged, and the remaining listeners still receive the
     * event.
     */
    void onAddonSettingChanged(AddonSettingServerChangeEvent event);
}
