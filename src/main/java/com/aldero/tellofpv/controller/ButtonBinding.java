/*
 * Pairs a TelloAction with a button code and a secondary flag, and tracks whether the code was
 * changed from its default and whether the binding is enabled. Equality, hashing and ordering go
 * by the command alone, so a set holds at most one binding per action whatever its code.
 */
package com.aldero.tellofpv.controller;

import com.aldero.tellofpv.control.TelloAction;

import java.util.Objects;

public class ButtonBinding implements Comparable {

    private TelloAction command;
    private int code;
    private boolean secondary;
    private boolean customized = false;
    private boolean enabled = true;

    /**
     * A new binding starts not customized; only setCode and markCustomized set that flag, and
     * resetCustomized clears it.
     */
    ButtonBinding(int code, TelloAction command, boolean secondary) {
        this.code = code;
        this.command = command;
        this.secondary = secondary;
    }

    public int compareByCommand(ButtonBinding binding) {
        return (this.getCommand().compareTo(binding.getCommand()));
    }

    public void setCode(int code) {
        this.code = code;
        // The flag is set even when the new code equals the old one.
        customized = true;
    }

    public void setSecondary(boolean secondary) {
        this.secondary = secondary;
    }

    public boolean isSecondary(){
        return secondary;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCustomized() {
        return customized;
    }

    public void markCustomized(){
        customized = true;
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not a ButtonBinding throws ClassCastException.
        return(this.compareByCommand((ButtonBinding)o));
    }

    public void resetCustomized() {
        this.customized = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ButtonBinding button = (ButtonBinding) o;
        return command == button.command;
    }

    public TelloAction getCommand() {
        return command;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int hashCode() {
        return Objects.hash(command);
    }

}
