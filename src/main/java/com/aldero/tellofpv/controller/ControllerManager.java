/*
 * Keeps the registry of known game controllers and each one's stick-axis and button bindings, all
 * in static state backed by AppPrefs. The device set is loaded lazily from the "controllers"
 * preference on first use. Bindings for a controller are built on first request from its stored
 * keys, or from the controller's own defaults when none are stored. Lookup maps by axis index,
 * axis kind and short or long press are derived from those binding sets, and clearCaches must drop
 * them after bindings change. saveAll writes the device list only when it changed, and writes only
 * dirty axes and customized, enabled buttons.
 */
package com.aldero.tellofpv.controller;

import android.view.InputDevice;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ControllerManager {
    /**
     * Per-controller binding sets, built once by getAxes and getButtons and kept until reset or
     * removeNonOnscreen; saveAxes and saveButtons walk these sets.
     */
    private static Map<Controller, SortedSet<StickAxis>> axisBindings = new HashMap<>();
    private static Map<Controller, SortedSet<ButtonBinding>> buttonBindings = new HashMap<>();
    /**
     * Derived lookup caches over the binding sets, rebuilt lazily; they go stale if a binding's
     * index, code or long flag changes, so clearCaches must follow such edits.
     */
    private static Map<Controller, Map<Integer, StickAxis>> axisByIndex = new HashMap<>();
    private static Map<Controller, Map<StickAxis.Axis, StickAxis>> axisByKind = new HashMap<>();
    private static Map<Controller, Map<Integer, ButtonBinding>> shortPressButtons = new HashMap<>();
    private static Map<Controller, Map<Integer, ButtonBinding>> longPressButtons = new HashMap<>();

    private static Set<Controller> devices; //all known devices; populated from preferences upon the first request

    /**
     * Last device-list string read from or written to the "controllers" preference; saveDevices
     * compares against it to skip an unchanged write, and null forces the next write.
     */
    private static String savedDeviceList = null;


    /**
     * Builds the index map from getAxes on first use. Unassigned axes all carry index -1, so
     * several kinds can share one key and the one latest in sort order wins; an index with no axis
     * gives null.
     */
    public static StickAxis findAxis(Controller c, int axisIndex) {
        Map<Integer, StickAxis> m = axisByIndex.get(c);
        if (m == null) {
            m = new HashMap<>();
            for (StickAxis a : getAxes(c)) {
                m.put(a.getIndex(), a);
            }
            axisByIndex.put(c, m);
        }
        return m.get(axisIndex);
    }

    public static StickAxis findAxisByKind(Controller c, StickAxis.Axis kind) {
        Map<StickAxis.Axis, StickAxis> m = axisByKind.get(c);
        if (m == null) {
            m = new HashMap<>();
            for (StickAxis a : getAxes(c)) {
                m.put(a.getAxis(), a);
            }
            axisByKind.put(c, m);
        }
        return m.get(kind);
    }

    /**
     * Long events (PRESS_LONG, RELEASE_LONG) look in the long-press map, others in the short-press
     * map. A RELEASE_LONG with no long binding falls back to the short binding for that key only
     * when its action is a stick control, so a held stick-control button still gets its release;
     * any other miss returns null.
     */
    public static ButtonBinding findBinding(Controller c, int keyCode, Controller.ButtonEvent e) {
        ButtonBinding b = buttonMap(c, e == Controller.ButtonEvent.PRESS_LONG || e == Controller.ButtonEvent.RELEASE_LONG).get(keyCode);
        if (b == null && e == Controller.ButtonEvent.RELEASE_LONG) {
            b = buttonMap(c, false).get(keyCode);
            if (b == null || !b.getCommand().isStickControl()) {
                return null;
            }
        }
        return b;
    }

    private static ButtonBinding loadButtonBinding(Controller c, TelloAction action) {
        ButtonBinding b = null;
        // Integer.MIN_VALUE marks a missing key, so a stored keycode of -1 still counts as loaded.
        // Keys have the form controller:<name>;<ACTION>, with ;long appended for the long-press
        // flag.
        int keyCode = AppPrefs.getInt("controller:" + c.getName() + ";" + action.name(), Integer.MIN_VALUE);
        if (keyCode != Integer.MIN_VALUE) {
            boolean secondary = AppPrefs.getBoolean("controller:" + c.getName() + ";" + action.name() + ";long", false);
            b = new ButtonBinding(keyCode, action, secondary);
            // Freshly loaded values already match storage, so clearing the customized flag keeps
            // saveButtons from rewriting them.
            b.resetCustomized();
        }
        return b;
    }


    private static Map<Integer, ButtonBinding> buttonMap(Controller c, boolean longPress) {
        // Each cached map holds only the bindings whose secondary flag equals longPress, keyed by
        // keycode; if two bindings share a code and flag, the last in sort order wins.
        Map<Controller, Map<Integer, ButtonBinding>> maps = longPress ? longPressButtons : shortPressButtons;
        Map<Integer, ButtonBinding> m = maps.get(c);
        if (m == null) {
            m = new HashMap<>();
            for (ButtonBinding b : getButtons(c)) {
                if (b.isSecondary() == longPress) {
                    m.put(b.getCode(), b);
                }
            }
            maps.put(c, m);
        }
        return m;
    }

    /**
     * Each axis kind with a stored index is loaded, and kinds with none become dirty placeholders
     * with index -1. If no kind was stored at all, the placeholders are dropped and the
     * controller's createAxis defaults are used instead, skipping kinds it returns null for.
     * Otherwise the placeholders fill in the missing kinds, so every kind appears and the
     * placeholders are saved on the next saveAll.
     */
    public static SortedSet<StickAxis> getAxes(Controller c) {
        SortedSet<StickAxis> ret = axisBindings.get(c);
        if (ret == null) {
            ret = new TreeSet<>();
            SortedSet<StickAxis> discovered = new TreeSet<>();
            for (StickAxis.Axis x : StickAxis.Axis.values()) {
                StickAxis a = loadAxis(c, x);
                if (a != null) {
                    ret.add(a);
                } else {
                    a = new StickAxis(x, -1);
                    a.markDirty();
                    discovered.add(a);
                }
            }
            if (ret.size() == 0) {
                for (StickAxis.Axis x : StickAxis.Axis.values()) {
                    StickAxis a = c.createAxis(x);
                    if (a != null) {
                        ret.add(a);
                    }
                }
            } else {
                ret.addAll(discovered);
            }
            axisBindings.put(c, ret);
        }

        return ret;
    }

    /**
     * Drops every cache and binding set, then reloads the device list from preferences, so
     * controller objects held elsewhere are no longer the registered instances. The master and
     * student keys in preferences are left as they are.
     */
    public static void reset() {
        devices = null;
        axisBindings.clear();
        buttonBindings.clear();
        axisByIndex.clear();
        axisByKind.clear();
        shortPressButtons.clear();
        longPressButtons.clear();
        savedDeviceList = null;
        load();
    }

    private static void saveAxis(Controller c, StickAxis a) {
        // Stores the index under controller:<name>;<axis>, then inversion and the true (speed) and
        // false (video) variants of scale, expo and deadzone under suffixed keys.
        String prefKey = "controller:" + c.getName() + ";" + a.getAxis();
        AppPrefs.storeInt(prefKey, a.getIndex());
        AppPrefs.storeBoolean(prefKey + ";invers", a.isInverted());
        AppPrefs.storeInt(prefKey + ";ratespeed", a.getScale(true));
        AppPrefs.storeInt(prefKey + ";ratevideo", a.getScale(false));
        AppPrefs.storeInt(prefKey + ";expospeed", a.getExpo(true));
        AppPrefs.storeInt(prefKey + ";expovideo", a.getExpo(false));
        AppPrefs.storeInt(prefKey + ";deadzonespeed", a.getDeadzone(true));
        AppPrefs.storeInt(prefKey + ";deadzonevideo", a.getDeadzone(false));
    }

    private static void saveButton(Controller c, ButtonBinding b) {
        AppPrefs.storeInt("controller:" + c.getName() + ";" + b.getCommand().name(), b.getCode());
        AppPrefs.storeBoolean("controller:" + c.getName() + ";" + b.getCommand().name() + ";long", b.isSecondary());
    }

    private static StickAxis loadAxis(Controller c, StickAxis.Axis axis) {
        StickAxis ret = null;
        String prefKey = "controller:" + c.getName() + ";" + axis.name();
        // Integer.MIN_VALUE means the axis was never stored and yields null; each other setting
        // falls back to the new axis's own default when absent.
        int index = AppPrefs.getInt(prefKey, Integer.MIN_VALUE);
        if (index != Integer.MIN_VALUE) {
            ret = new StickAxis(axis, index);
            ret.setInverted(AppPrefs.getBoolean(prefKey + ";invers", ret.isInverted()));
            ret.setScale(true, AppPrefs.getInt(prefKey + ";ratespeed", ret.getScale(true)));
            ret.setScale(false, AppPrefs.getInt(prefKey + ";ratevideo", ret.getScale(false)));
            ret.setExpo(true, AppPrefs.getInt(prefKey + ";expospeed", ret.getExpo(true)));
            ret.setExpo(false, AppPrefs.getInt(prefKey + ";expovideo", ret.getExpo(false)));
            ret.setDeadzone(true, AppPrefs.getInt(prefKey + ";deadzonespeed", ret.getDeadzone(true)));
            ret.setDeadzone(false, AppPrefs.getInt(prefKey + ";deadzonevideo", ret.getDeadzone(false)));
            // The values now match storage, so saveAxes will not rewrite this axis.
            ret.clearDirty();
        }
        return ret;
    }

    /**
     * Matches by comparing keyOf strings. A registered controller's key always contains ";", so an
     * empty stored key never matches, and a null key such as an unset preference gives null.
     */
    private static Controller findDeviceByKey(String key) {
        load();
        if (key != null) {
            for (Controller c : getDevices()) {
                if (key.equals(keyOf(c))) {
                    return c;
                }
            }
        }
        return null;
    }

    public static Collection<Controller> getDevices() {
        // load runs first, so devices is never null here.
        load();
        // Read-only view; devices are changed only through registerDevice, registerOnscreen and
        // removeNonOnscreen.
        return Collections.unmodifiableCollection(devices);
    }

    /**
     * Built like getAxes: stored actions load, and missing ones become customized placeholders
     * with keycode -1. When nothing was stored, or always for an on-screen controller, the
     * placeholders are discarded and the createBinding default for every action is added alongside
     * any loaded bindings. Those defaults are marked customized only for controllers that are not
     * on-screen, so saveAll persists them just for those. Otherwise the placeholders fill in the
     * missing actions.
     */
    public static SortedSet<ButtonBinding> getButtons(Controller c) {
        SortedSet<ButtonBinding> ret = buttonBindings.get(c);
        if (ret == null) {
            ret = new TreeSet<>();
            SortedSet<ButtonBinding> discovered = new TreeSet<>();
            for (TelloAction x : TelloAction.values()) {
                ButtonBinding b = loadButtonBinding(c, x);
                if (b != null) {
                    ret.add(b);
                } else {
                    b = new ButtonBinding(-1, x, false);
                    b.markCustomized();
                    discovered.add(b);
                }
            }

            if (ret.size() == 0 || c.getType() == Controller.ControllerType.ONSCREEN) {
                for (TelloAction x : TelloAction.values()) {
                    ButtonBinding b = c.createBinding(x);
                    if (c.getType() != Controller.ControllerType.ONSCREEN) {
                        b.markCustomized();
                    }
                    ret.add(b);
                }
            } else {
                ret.addAll(discovered);
            }

            buttonBindings.put(c, ret);
        }
        return ret;
    }

    /**
     * Builds TYPE;name, plus ;address for BLE controllers, which is the layout parseDevice reads
     * back. A null controller gives an empty string.
     */
    public static String keyOf(Controller c) {
        if (c != null) {
            StringBuffer b = new StringBuffer();
            b.append(c.getType().name());
            b.append(";");
            b.append(c.getName());
            if (c instanceof BleController) {
                b.append(";");
                b.append(((BleController) c).getAddress());
            } else if (c instanceof UsbController) {
            }
            return b.toString();
        } else {
            return "";
        }
    }

    /**
     * Device list first, then dirty axes, then customized buttons; each step writes only what
     * changed.
     */
    public static void saveAll() {
        saveDevices();
        saveAxes();
        saveButtons();
    }

    public static Controller getMaster() {
        // Resolves the stored key against the registered devices, so the result is null if no
        // registered controller has that key.
        return findDeviceByKey(AppPrefs.getString("controller_master", null));
    }

    public static void setMaster(Controller master) {
        AppPrefs.storeString("controller_master", keyOf(master));
    }

    public static Controller getStudent() {
        // Same lookup as getMaster, under the controller_student key.
        return findDeviceByKey(AppPrefs.getString("controller_student", null));
    }

    public static void setStudent(Controller student) {
        AppPrefs.storeString("controller_student", keyOf(student));
    }

    /**
     * Clears only the derived lookup maps and leaves binding sets and preferences untouched, so
     * later lookups by findAxis, findAxisByKind and findBinding see edited bindings.
     */
    public static void clearCaches() {
        axisByIndex.clear();
        axisByKind.clear();
        longPressButtons.clear();
        shortPressButtons.clear();
    }

    /**
     * Remove then add so the controller counts as newly inserted; devices keeps insertion order.
     */
    public static void registerOnscreen(Controller c) {
        // load runs first so devices exists before the remove and add.
        load();
        devices.remove(c);
        devices.add(c);
    }

    /**
     * Expects devices to be loaded already, because it reads the field directly. Each
     * non-on-screen controller is disconnected, its preferences under controller:<name>; are
     * erased and its binding sets are dropped. Removal waits until after the loop because removing
     * from the set while iterating it would throw ConcurrentModificationException.
     */
    public static void removeNonOnscreen() {
        List<Controller> l = new ArrayList<>();
        for (Controller c : devices) {
            if (!(c instanceof OnscreenController)) {
                c.disconnect();
                l.add(c);
                AppPrefs.removeKeysWithPrefix("controller:" + c.getName() + ";");
                axisBindings.remove(c);
                buttonBindings.remove(c);
            }
        }
        devices.removeAll(l);
        // All lookup caches are cleared and savedDeviceList is reset, so the next saveDevices
        // writes the shortened list.
        axisByIndex.clear();
        axisByKind.clear();
        longPressButtons.clear();
        shortPressButtons.clear();
        savedDeviceList = null;
    }

    public static boolean hasExtendedButton(Controller c) {
        boolean hasExtended = false;
        for (ButtonBinding b : getButtons(c)) {
            // Stops at the first binding whose keycode is 3100 or more.
            if (b.getCode() >= 3100) {
                hasExtended = true;
                break;
            }
        }
        return hasExtended;
    }

    /**
     * If an equal controller is already registered, this returns that stored instance instead of
     * the new one, so every caller works with the one registered object; otherwise the new
     * controller is appended and returned.
     */
    private static Controller registerDevice(Controller c) {
        load();
        if (devices.contains(c)) {
            for (Controller device : getDevices()) {
                if (c.equals(device)) {
                    return device;
                }
            }
            return null;
        } else {
            devices.add(c);
            return c;
        }
    }


    /**
     * Runs only while devices is null, that is, once until reset. The stored list is split on "!"
     * and each token is parsed; unreadable tokens give null and are skipped, as are duplicates.
     * Example: "USB;Pad!USB;Pad" yields one device.
     */
    private static void load() {
        if (devices == null) {
            devices = new LinkedHashSet<>();
            savedDeviceList = AppPrefs.getString("controllers", null);
            if (savedDeviceList != null) {
                StringTokenizer st = new StringTokenizer(savedDeviceList, "!");
                while (st.hasMoreTokens()) {
                    Controller loaded = parseDevice(st.nextToken());
                    if (loaded != null && !devices.contains(loaded)) {
                        devices.add(loaded);
                    }
                }
            }
        }
    }


    /**
     * Joins keys as !k1!k2 and strips the leading "!" to give k1!k2. With no devices, the delete
     * does nothing on the empty buffer and the empty string is stored. The write is skipped when
     * the result equals the last saved list.
     */
    private static void saveDevices() {
        if (devices != null) {
            StringBuffer s = new StringBuffer();
            for (Controller c : devices) {
                s.append("!");
                s.append(keyOf(c));
            }
            s.delete(0, 1);
            String storeMe = s.toString();
            if (!storeMe.equals(savedDeviceList)) {
                AppPrefs.storeString("controllers", storeMe);
                savedDeviceList = storeMe;
            }
        }
    }

    /**
     * Saves only dirty axes and clears the flag, so a second saveAll writes nothing for them.
     */
    private static void saveAxes() {
        for (Controller c : axisBindings.keySet()) {
            for (StickAxis a : axisBindings.get(c)) {
                if (a.isDirty()) {
                    saveAxis(c, a);
                    a.clearDirty();
                }
            }
        }
    }

    private static void saveButtons() {
        for (Controller c : buttonBindings.keySet()) {
            for (ButtonBinding b : buttonBindings.get(c)) {
                // Both flags are needed; a customized binding that is not enabled stays customized
                // and unsaved.
                if (b.isCustomized() && b.isEnabled()) {
                    saveButton(c, b);
                    b.resetCustomized();
                }
            }
        }
    }

    public static Controller fromInputDevice(InputDevice inputDevice) {
        String name = inputDevice.getName();
        // Every input device becomes a UsbController identified by its name; registerDevice swaps
        // in an equal controller that is already registered.
        UsbController c = new UsbController(name);
        return registerDevice(c);
    }


    /**
     * Matches the lower-cased name by prefix, so "Flypad X" gives a FlypadController. Names
     * matching neither prefix return null and register nothing. name must not be null.
     */
    public static Controller createDevice(String name, String address) {
        BleController c = null;
        if (name.toLowerCase().startsWith("flypad")) {
            c = new FlypadController(name, address);
        } else if (name.toLowerCase().startsWith("gamesir-t1d")) {
            c = new GamesirController(name, address);
        }
        return c != null ? registerDevice(c) : null;
    }

    /**
     * Expects TYPE;name or TYPE;name;address as built by keyOf. A missing token or an unknown type
     * name throws inside the try, is reported through ErrorLogger and gives null, as does any type
     * without a case here, so load skips that entry.
     */
    private static Controller parseDevice(String s) {
        Controller ret = null;
        try {
            StringTokenizer st = new StringTokenizer(s, ";");
            if (st.hasMoreTokens()) {
                Controller.ControllerType type = Controller.ControllerType.valueOf(st.nextToken());
                switch (type) {
                    case USB:
                        ret = new UsbController(st.nextToken());
                        break;
                    case FLYPAD:
                        ret = new FlypadController(st.nextToken(), st.nextToken());
                        break;
                    case GAMESIR:
                        ret = new GamesirController(st.nextToken(), st.nextToken());
                        break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.reportError(e);
        }
        return ret;
    }
}
