/*
 * Part of the JSW camera stand-in (see JswCamera): the cameras the P2P stand-in
 * (com.p2p.pppp_api.PPCS_APIs) can reach, by device id (DID), and the P2P sessions open to them.
 * The cloud stand-in puts the account's JSW cameras here from its seed (standin.cloud.JswCameraApi);
 * a camera taken out of its box is added unconfigured (not on a network) until it is given Wi-Fi.
 */
package standin.jsw;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class JswCameras {

    private static final Map<String, JswCamera> sCameras = new ConcurrentHashMap<>();
    private static final Map<Integer, JswCamera.Link> sSessions = new ConcurrentHashMap<>();
    private static final AtomicInteger sNextSession = new AtomicInteger(1);
    private static ScheduledExecutorService sTimer;

    private JswCameras() {
    }

    /** Adds a camera (replacing one with the same DID, whose sessions drop). */
    public static JswCamera add(JswCamera camera) {
        JswCamera old = sCameras.put(camera.getDid(), camera);
        if (old != null && old != camera) {
            old.setOnline(false);
        }
        return camera;
    }

    public static JswCamera find(String did) {
        return did == null ? null : sCameras.get(did.trim());
    }

    /** Takes every camera off its network and forgets them. */
    public static void clear() {
        for (JswCamera camera : sCameras.values()) {
            camera.setOnline(false);
        }
        sCameras.clear();
        sSessions.clear();
    }

    /** Opens a session to the camera of the DID; its handle, or -1 when none is on a network. */
    public static int open(String did) {
        JswCamera camera = find(did);
        JswCamera.Link link = camera == null ? null : camera.connect();
        if (link == null) {
            return -1;
        }
        int session = sNextSession.getAndIncrement();
        sSessions.put(session, link);
        return session;
    }

    public static JswCamera.Link session(int session) {
        return sSessions.get(session);
    }

    public static JswCamera.Link close(int session) {
        JswCamera.Link link = sSessions.remove(session);
        if (link != null) {
            link.close();
        }
        return link;
    }

    static synchronized ScheduledExecutorService timer() {
        if (sTimer == null) {
            sTimer = Executors.newScheduledThreadPool(1, runnable -> {
                Thread thread = new Thread(runnable, "jsw-camera");
                thread.setDaemon(true);
                return thread;
            });
        }
        return sTimer;
    }
}
