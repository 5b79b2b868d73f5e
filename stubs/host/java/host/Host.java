/*
 * Stand-in for the speaker's Android ROM and the world around it (the host): Robolectric plays the
 * device. boot() does the device's part and no more: the ROM's system services "msgcenter" and
 * "FXSystemPrivate", Wi-Fi connected on 127.0.0.1, mounted storage holding config.mg that points at
 * the music-server stand-in, a media player that knows what each url holds, one process per
 * manifest process, and BOOT_COMPLETED. The outside world's events (a pairing phone, an A2DP
 * phone, a DLNA control point, an AirPlay sender, Wi-Fi, the audio the visualizer hears) are the
 * other static methods. Call everything on Robolectric's main thread (a test method); the app runs
 * on its own threads while waitFor/pass keep the main looper turning and its clock on real time.
 *
 * Processes: each process of the manifest gets a class loader of its own that loads the app's
 * classes afresh (child first) and creates the process's Application; Robolectric's loader stays
 * the ROM: android.*, the libraries, and the app's packages it instruments (robolectric.properties'
 * instrumentedPackages: those whose native libraries are shadowed). A fresh boot is a fresh device.
 * A bound player service is created in its process and its binder is handed to the binding, so
 * the two sides' IPlayer classes differ and every call crosses through a Parcel, as on the device.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothA2dpSink;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageDispatchManager;
import android.os.ParcelableUtil;
import android.os.SysPrivateManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Host {
    private static final java.util.concurrent.atomic.AtomicInteger sCseq =
            new java.util.concurrent.atomic.AtomicInteger(1000);
    public static final String PKG = "com.quarinor.speaker.player";
    /** The player services EchoService binds; boot gives each its process. */
    public static final String[] BOUND_AT_BOOT = {
            PKG + ".NetPlayerService", PKG + ".DlnaPlayerService", PKG + ".AirPlayerService"};
    /** How long the catalogue's songs last. */
    public static final int SONG_MS = 30_000;
    public static final String DEVICE_ID = "0123456789ab";
    public static final String PHONE_ADDRESS = "AC:37:43:00:00:01";

    /** One message-center message; value is the ParcelableUtil's value, or the object as sent. */
    public static final class Msg {
        public final int what, arg1, arg2;
        public final Object value;

        Msg(int what, int arg1, int arg2, Object obj) {
            this.what = what;
            this.arg1 = arg1;
            this.arg2 = arg2;
            this.value = obj instanceof ParcelableUtil ? ((ParcelableUtil) obj).getValue() : obj;
        }

        @Override
        public String toString() {
            return "what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " payload=" + value;
        }
    }

    /** Every message the center carried, recorded by the host's receiver (mask -1). */
    private static final List<Msg> sMessages = new CopyOnWriteArrayList<>();
    private static volatile Consumer<Msg> sListener;
    private static Application sApp;
    private static MessageDispatchManager sCenter;
    private static String sMusicServer;
    private static final Map<String, ClassLoader> sProcesses = new HashMap<>();
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Set<String> sBound = new HashSet<>();
    private static long sClock;

    private Host() {
    }

    /** Boots the device: returns once EchoService has run its start-up on its executor. */
    public static void boot() throws Exception {
        sApp = RuntimeEnvironment.getApplication();
        sMessages.clear();
        sProcesses.clear();
        sServices.clear();
        sBound.clear();
        sClock = System.nanoTime();

        // The ROM's services
        sCenter = new MessageDispatchManager();
        sCenter.registerMessageReceiver((what, arg1, arg2, obj) -> {
            Msg msg = new Msg(what, arg1, arg2, obj);
            sMessages.add(msg);
            Consumer<Msg> listener = sListener;
            if (listener != null) {
                listener.accept(msg);
            }
        }, -1);
        shadowOf(sApp).setSystemService("msgcenter", sCenter);
        shadowOf(sApp).setSystemService("FXSystemPrivate", new SysPrivateManager(0));
        org.robolectric.shadows.ShadowSystemProperties.override("ro.deviceid", DEVICE_ID);

        // Wi-Fi connected, on loopback
        setWifi(true);
        WifiManager wifi = (WifiManager) sApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        info.setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);

        // Storage with the music server's address; the media player knows the catalogue's songs
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sMusicServer = MusicServer.start();
        MusicServer.writeConfig(Environment.getExternalStorageDirectory(), sMusicServer);
        Set<DataSource> songs = new HashSet<>();
        for (String url : catalogueUrls()) {
            songs.add(DataSource.toDataSource(url));
        }
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            if (!songs.contains(source)) {
                // nothing there: setDataSource fails, as for a source MediaPlayer cannot open
                throw Host.<RuntimeException>unchecked(new IOException("no media at this url"));
            }
            return new ShadowMediaPlayer.MediaInfo(SONG_MS, 0);
        });

        // Bluetooth on, with the A2DP sink's profile (no AVRCP controller: SDK 35 lacks the ROM's)
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(10, ReflectionHelpers.callConstructor(BluetoothA2dpSink.class,
                ClassParameter.from(Context.class, sApp), ClassParameter.from(BluetoothAdapter.class, adapter)));

        // The player services' processes, then the boot broadcast
        for (String service : BOUND_AT_BOOT) {
            startProcess(service);
        }
        sApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        String echo = PKG + ".EchoService";
        if (!waitFor(() -> sServices.containsKey(echo), 10_000)) {
            throw new IllegalStateException("BOOT_COMPLETED started no EchoService");
        }
        settle(echo, 15_000);
    }

    /** The application Robolectric created (the context the outside world uses). */
    public static Application app() {
        return sApp;
    }

    /** The music server's base address, as written to config.mg. */
    public static String musicServer() {
        return sMusicServer;
    }

    // ---- processes ----

    /**
     * Creates service className in its manifest process (started on first use) and hands its
     * binder to bindService; returns the binder. boot does this for BOUND_AT_BOOT.
     */
    public static android.os.IBinder startProcess(String className) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(sApp, className));
        Service service = create(className, intent).get();
        sBound.add(className);
        android.os.IBinder binder = service.onBind(intent);
        shadowOf(sApp).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    /** The class loader of the process that runs className (a service of the manifest). */
    public static ClassLoader process(String className) throws Exception {
        String name = sApp.getPackageManager().getServiceInfo(new ComponentName(sApp, className),
                PackageManager.GET_META_DATA).processName;
        String process = name == null ? sApp.getPackageName() : name;
        ClassLoader loader = sProcesses.get(process);
        if (loader == null) {
            loader = new ProcessLoader(Host.class.getClassLoader());
            sProcesses.put(process, loader);
            // the process's Application, as the device creates it when the process starts
            Application application = (Application) loader.loadClass(sApp.getApplicationInfo().className)
                    .getDeclaredConstructor().newInstance();
            ReflectionHelpers.callInstanceMethod(Application.class, application, "attach",
                    ClassParameter.from(Context.class, sApp.getBaseContext()));
            application.onCreate();
        }
        return loader;
    }

    /** A class of the app as the process running service className sees it. */
    public static Class<?> appClass(String service, String className) throws Exception {
        return Class.forName(className, true, process(service));
    }

    /** The created service of the manifest (EchoService once booted), or null. */
    public static Service service(String className) {
        ServiceController<? extends Service> controller = sServices.get(className);
        return controller == null ? null : controller.get();
    }

    /**
     * Waits until the executor of the process running service className has run all it was
     * given so far (EchoExecutor is one thread per process).
     */
    public static boolean settle(String service, long timeoutMs) throws Exception {
        Class<?> executor = appClass(service, PKG + ".EchoExecutor");
        Object instance = executor.getMethod("getInstance").invoke(null);
        Callable<Object> nothing = () -> null;
        Future<?> done = (Future<?>) executor.getMethod("submit", Callable.class).invoke(instance, nothing);
        return waitFor(done::isDone, timeoutMs);
    }

    private static ServiceController<? extends Service> create(String className, Intent intent) throws Exception {
        Class<? extends Service> type = process(className).loadClass(className).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
        sServices.put(className, controller);
        return controller;
    }

    /**
     * Services the app started: created in their process on the first start, then started.
     * Robolectric also records each bindService here; those of bound services are skipped.
     */
    private static void startRequestedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(sApp).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            if (sBound.contains(className)) {
                continue;
            }
            ServiceController<? extends Service> controller = sServices.get(className);
            if (controller == null) {
                controller = create(className, intent);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Destroys the services created, as the device does at shutdown; their executors stop. */
    public static void shutdown() {
        for (ServiceController<? extends Service> controller : sServices.values()) {
            try {
                controller.destroy();
            } catch (RuntimeException e) {
                System.err.println("host: destroy " + controller.get() + ": " + e);
            }
        }
        sServices.clear();
        sListener = null;
    }

    // ---- time ----

    /** Runs what is due on the main looper, its clock following real time, and starts requested services. */
    public static void pump() {
        long now = System.nanoTime();
        long ms = (now - sClock) / 1_000_000;
        sClock += ms * 1_000_000;
        if (ms > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            startRequestedServices();
        } catch (Exception e) {
            throw new IllegalStateException("host: starting a service failed", e);
        }
    }

    /** Keeps the device running until condition holds (true) or timeoutMs passes (false). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets ms of time pass with the device running. */
    public static void pass(long ms) {
        waitFor(() -> false, ms);
    }

    /**
     * Runs work on a thread of the outside world (a phone, a native library's thread) while the
     * device keeps running, and returns its result.
     */
    public static <T> T outside(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Thread thread = new Thread(task, "outside");
        thread.start();
        if (!waitFor(task::isDone, 30_000)) {
            throw new java.util.concurrent.TimeoutException("the outside world's call did not return");
        }
        return task.get();
    }

    // ---- the message center ----

    /** Sends a message as another program of the speaker does; value is wrapped in ParcelableUtil. */
    public static void send(int what, int arg1, int arg2, Object value) {
        ParcelableUtil payload = value == null ? null
                : value instanceof Integer ? ParcelableUtil.obtain((Integer) value)
                : value instanceof Boolean ? ParcelableUtil.obtain((Boolean) value)
                : ParcelableUtil.obtain(value.toString());
        sCenter.sendMessage(what, arg1, arg2, payload);
    }

    /**
     * Sends a request as another program does, with a cseq of its own, and returns the value of
     * the reply (what 8, the request's arg1 and cseq); fails when no reply comes within 10 s.
     */
    public static Object command(int what, int arg1, Object value) {
        int cseq = sCseq.incrementAndGet();
        send(what, arg1, cseq, value);
        Msg reply = waitForMessage(m -> m.what == 8 && m.arg1 == arg1 && m.arg2 == cseq, 10_000);
        if (reply == null) {
            throw new AssertionError("no reply to " + what + "/" + arg1 + " in " + messages());
        }
        return reply.value;
    }

    /** Every message the center carried since boot (or clearMessages), oldest first. */
    public static List<Msg> messages() {
        return new ArrayList<>(sMessages);
    }

    public static void clearMessages() {
        sMessages.clear();
    }

    /** Called with each message as the center carries it, on the sender's thread. */
    public static void onMessage(Consumer<Msg> listener) {
        sListener = listener;
    }

    /** The first recorded message that matches, waiting up to timeoutMs for it; null if none came. */
    public static Msg waitForMessage(Predicate<Msg> match, long timeoutMs) {
        Msg[] found = new Msg[1];
        waitFor(() -> {
            for (Msg msg : sMessages) {
                if (match.test(msg)) {
                    found[0] = msg;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    // ---- the outside world ----

    /** A phone asks to pair with passkey confirmation; returns whether the speaker confirmed. */
    public static boolean pair(int passkey) {
        BluetoothDevice phone = phone();
        Intent intent = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, passkey);
        sApp.sendBroadcast(intent);
        waitFor(() -> shadowOf(phone).getPairingConfirmation() != null, 2_000);
        return Boolean.TRUE.equals(shadowOf(phone).getPairingConfirmation());
    }

    /** The phone of the A2DP link. */
    public static BluetoothDevice phone() {
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE_ADDRESS);
        shadowOf(phone).setName("Phone");
        return phone;
    }

    /** The phone over A2DP: "connect", "play", "pause" or "disconnect". */
    public static void bluetooth(String event) {
        BluetoothDevice phone = phone();
        switch (event) {
            case "connect":
                ShadowBluetoothA2dpSink.connect(phone);
                break;
            case "play":
                ShadowBluetoothA2dpSink.playing(phone, true);
                break;
            case "pause":
                ShadowBluetoothA2dpSink.playing(phone, false);
                break;
            case "disconnect":
                ShadowBluetoothA2dpSink.drop(phone);
                break;
            default:
                throw new IllegalArgumentException("bluetooth connect|play|pause|disconnect: " + event);
        }
    }

    /** Wi-Fi connects (true) or drops (false), with the broadcast the ROM sends. */
    public static void wifi(boolean connected) {
        NetworkInfo info = setWifi(connected);
        sApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private static NetworkInfo setWifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        return info;
    }

    /**
     * The audio the output-mix Visualizer hears: one capture whose only FFT peak is bin (real part
     * level). Returns the LEDs' colour after it, or -1 when no Visualizer of the app listens.
     */
    public static int visualizer(int bin, int level) throws Exception {
        Class<?> helperClass = appClass(PKG + ".EchoService", PKG + ".helpers.PlayerVisualizerHelper");
        Object helper = ReflectionHelpers.getStaticField(helperClass, "mPVHelper");
        Object player = helper == null ? null : ReflectionHelpers.getField(helper, "mPlayerVisualizer");
        if (player == null) {
            return -1;
        }
        Visualizer listening;
        synchronized (player) { // as the app's capture listener reads it: a disable() under way ends first
            listening = ReflectionHelpers.getField(player, "mVisualizer");
        }
        if (listening == null) {
            return -1;
        }
        ShadowVisualizer shadow = shadowOf(listening);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[2 * bin] = (byte) level;
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        return ShadowLedLight.getColor();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> E unchecked(Exception e) throws E {
        throw (E) e;
    }

    private static Set<String> catalogueUrls() throws Exception {
        Set<String> urls = new HashSet<>();
        try (InputStream in = MusicServer.class.getResourceAsStream("music-catalogue.json")) {
            for (Map.Entry<String, JsonElement> song : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                JsonElement url = song.getValue().getAsJsonObject().get("url");
                if (url != null && !url.isJsonNull()) {
                    urls.add(url.getAsString());
                }
            }
        }
        return urls;
    }

    /**
     * One process's class loader: the app's classes are its own (loaded afresh, child first),
     * except those Robolectric instruments (instrumentedPackages, read from Robolectric's loader);
     * everything else comes from Robolectric's loader.
     */
    static final class ProcessLoader extends ClassLoader {
        private final List<String> mInstrumented = new ArrayList<>();

        ProcessLoader(ClassLoader robolectric) {
            super(robolectric);
            Object config = ReflectionHelpers.getField(robolectric, "config");
            for (String pkg : ReflectionHelpers.<List<String>>getField(config, "instrumentedPackages")) {
                mInstrumented.add(pkg.endsWith(".") ? pkg : pkg + ".");
            }
        }

        boolean own(String name) {
            if (!name.startsWith(PKG + ".")) {
                return false;
            }
            for (String pkg : mInstrumented) {
                if (name.startsWith(pkg)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!own(name)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        byte[] bytes = in.readAllBytes();
                        type = defineClass(name, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return type;
            }
        }
    }
}
