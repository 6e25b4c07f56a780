/*
 * Checks that the socket timeout bounds a GET. A local server accepts the connection but answers
 * only after 1.5 seconds, while the request allows 300 ms, so httpGetRequest must throw an
 * IOException.
 */
package com.cytebex.google.api.google.base;

import static org.junit.Assert.assertThrows;

import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(LanleZaTestRunner.class)
public class HttpCachebleRequestTest {

    @Test
    public void aRequestWaitsNoLongerThanItsInstanceAllows() throws Exception {
        // Port 0 lets the system choose a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread slow = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    Thread.sleep(1500);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // the client gave up
                }
            });
            slow.start();
            HttpCachebleRequest request = new HttpCachebleRequest(Device.app());
            request.setHttpClientSocketWaitingTimeout(300);
            assertThrows(IOException.class, () -> request.httpGetRequest(Device.app(), "http://localhost:" + server.getLocalPort() + "/"));
            // Joining lets the server thread finish its late write, or fail at it, before the
            // server socket is closed.
            slow.join();
        }
    }
}
