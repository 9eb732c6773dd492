/*
 * Gives a machine a random identity that survives saves, so terminal history can tell the recorded
 * machine from a replacement at the same spot. State assigns it on first request and writes it
 * only once assigned.
 */
package com.velvelia.gtsr.common.terminal;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;

public interface MachineTerminalIdentity {

    String gtsr$terminalTargetIdentity();

    final class State {
        private static final String KEY = "gtsr.terminalTargetId";
        private String value = "";

        public boolean initialized() {
            return !value.isEmpty();
        }

        public String identity() {
            if (value.isEmpty()) value = UUID.randomUUID().toString();
            return value;
        }

        public void write(NBTTagCompound tag) {
            if (!value.isEmpty()) tag.func_74778_a(KEY, value);
        }

        /**
         * Keeps the saved value only when it is 36 characters and parses as a UUID; otherwise the
         * value is cleared and a fresh one is made on the next request.
         */
        public void read(NBTTagCompound tag) {
            String saved = tag.func_74779_i(KEY);
            try {
                value = saved.length() == 36 ? UUID.fromString(saved).toString() : "";
            } catch (IllegalArgumentException invalid) {
                value = "";
            }
        }
    }
}
