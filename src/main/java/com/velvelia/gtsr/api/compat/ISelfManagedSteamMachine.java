/*
 * Lets a steam machine report whether it allows cooling registration.
 */
package com.velvelia.gtsr.api.compat;

public interface ISelfManagedSteamMachine {

    boolean gtsr$allowsCoolingRegistration();
}
