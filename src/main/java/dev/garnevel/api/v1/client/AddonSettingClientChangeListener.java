package dev.garnevel.api.v1.client;

/**
 * Callback for add-on setting changes on the client.
 */
@FunctionalInterface
public interface AddonSettingClientChangeListener {
    /** Called after an add-on setting value changes on the client. */
    void onAddonSettingChanged(AddonSettingClientChangeEvent event);
}
