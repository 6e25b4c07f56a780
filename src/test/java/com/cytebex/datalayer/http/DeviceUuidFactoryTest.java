/*
 * Checks that the device UUID survives a process restart: each new Device clears the factory's
 * singleton, so the second lookup has to rebuild the same UUID from what the first one stored.
 */
package com.cytebex.datalayer.http;

import static org.junit.Assert.assertEquals;

import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.UUID;

@RunWith(LanleZaTestRunner.class)
public class DeviceUuidFactoryTest {

    @Test
    public void theSameInstallKeepsItsIdAcrossStarts() {
        new Device();
        UUID first = DeviceUuidFactory.getInstance(Device.app()).getDeviceUuid();
        new Device(); // a new start of the app's process
        assertEquals(first, DeviceUuidFactory.getInstance(Device.app()).getDeviceUuid());
    }
}
