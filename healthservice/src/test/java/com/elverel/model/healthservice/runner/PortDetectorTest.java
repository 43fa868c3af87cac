/*
 * Checks PortDetector on a range whose first port is held by an open socket. Two calls in a row
 * must give different free ports inside the inclusive range and skip the held one, and a range
 * made only of the held port raises HealthServiceException.
 */
package com.elverel.model.healthservice.runner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.elverel.model.healthservice.HealthServiceException;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class PortDetectorTest {

    @Test
    void callsInARowGiveDifferentFreePortsOfTheRange() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            int min = taken.getLocalPort();
            PortDetector portDetector = new PortDetector(min, min + 20);

            int commandPort = portDetector.findAvailablePort();
            int debugPort = portDetector.findAvailablePort();

            // isBetween is inclusive, so both min and min + 20 count as in range.
            assertThat(commandPort).isNotEqualTo(debugPort).isNotEqualTo(min).isBetween(min, min + 20);
            assertThat(debugPort).isNotEqualTo(min).isBetween(min, min + 20);
            // Binding each returned port shows it really was free.
            new ServerSocket(commandPort).close();
            new ServerSocket(debugPort).close();
        }
    }

    @Test
    void rangeWithNoFreePortFails() throws Exception {
        try (ServerSocket taken = new ServerSocket(0)) {
            PortDetector portDetector = new PortDetector(taken.getLocalPort(), taken.getLocalPort());

            assertThatThrownBy(portDetector::findAvailablePort)
                .isInstanceOf(HealthServiceException.class).hasMessageContaining("No port is available");
        }
    }
}
