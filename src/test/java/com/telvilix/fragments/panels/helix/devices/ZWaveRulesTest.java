package com.telvilix.fragments.panels.helix.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.SpecificType;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.util.CommandMarshaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Z-Wave screens rest on: the Z-Wave enums' values, the request guard, the temperature scales. */
@RunWith(RobolectricTestRunner.class)
public class ZWaveRulesTest {

    @Test
    public void zwaveEnumsMapTheZwaveNumbersAndTheCloudsNames() {
        // device classes: the generic class in the high byte, the specific one in the low byte
        assertEquals(GenericType.ENTRY_CONTROL, GenericType.getFromValue("entryControl"));
        assertEquals(GenericType.SWITCH_MULTILEVEL, GenericType.getFromValue((short) 0x11));
        assertNull(GenericType.getFromValue("noSuchClass"));
        assertEquals("secureKeypadDoorLock", SpecificType.getFromValue(0x4003).getJsonString());
        assertEquals("secureBarrierAddon", SpecificType.getFromValue(0x4007).getJsonString());
        assertNull(SpecificType.getFromValue(0x40FF));

        // thermostat modes by Z-Wave number (0-13, then 15) and by name; each mode's setpoint
        assertEquals(ThermostatMode.HEAT, ThermostatMode.getFromValue((byte) 0x01));
        assertEquals(ThermostatMode.FULL_POWER, ThermostatMode.getFromValue((byte) 0x0F));
        assertEquals(ThermostatMode.AUX_HEAT, ThermostatMode.getFromValue("auxiliaryHeat"));
        assertEquals(ThermostatSetpointType.HEATING, ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.HEAT));
        assertEquals(ThermostatSetpointType.COOLING, ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.COOL));
        assertNull(ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.OFF));
        assertEquals("heating1", ThermostatSetpointType.HEATING.getJsonString());
        assertEquals(ThermostatSetpointType.COOLING, ThermostatSetpointType.getFromValue("cooling1"));
        assertNull(ThermostatSetpointType.getFromValue("n/a-ish"));

        // fan modes in Z-Wave order
        assertEquals(ThermostatFanMode.AUTO_LOW, ThermostatFanMode.getFromValue((byte) 0));
        assertEquals(ThermostatFanMode.MEDIUM, ThermostatFanMode.getFromValue((byte) 5));
        assertEquals("autoLow", ThermostatFanMode.AUTO_LOW.getJsonString());
    }

    @Test
    public void theGuardLetsARequestGoOncePerNodeUntilItIsReset() {
        CommandMarshaller marshaller = new CommandMarshaller();
        String node = "2001_Node_5";
        assertTrue(marshaller.isFirstIssue(node, "switch"));
        assertFalse(marshaller.isFirstIssue(node, "switch"));
        // another request, another node or one of its channels: each goes once too
        assertTrue(marshaller.isFirstIssue(node, "battery"));
        assertTrue(marshaller.isFirstIssue("2001_Node_6", "switch"));
        assertTrue(marshaller.isFirstIssue(node + "_Channel_1", "switch"));
        // a refresh of the node lets its requests go again, and only its
        marshaller.resetDeviceCommandStates(node);
        assertTrue(marshaller.isFirstIssue(node, "switch"));
        assertFalse(marshaller.isFirstIssue("2001_Node_6", "switch"));
    }

    @Test
    public void temperatureScalesComeFromTheirNamesAndFromTheUnshiftedScaleBits() {
        assertEquals(TemperatureScale.CELSIUS, TemperatureScale.getFromValue("celsius"));
        assertEquals(TemperatureScale.FAHRENHEIT, TemperatureScale.getFromValue("fahrenheit"));
        assertNull(TemperatureScale.getFromValue(""));
        // bits 3-4 of a report's precision/scale/size byte, where they stand
        assertEquals(TemperatureScale.CELSIUS, TemperatureScale.getFromValue((byte) 0x22));
        assertEquals(TemperatureScale.FAHRENHEIT, TemperatureScale.getFromValue((byte) 0x0A));
        assertNull(TemperatureScale.getFromValue((byte) 0x12));
    }
}
