/*
 * Drives the PIN window against a running LocalHttpServer by setting text and firing events on the
 * real controls, then reading labels back. It walks through a short PIN, a wrong PIN with retry, a
 * card removed while verification is pending, the correct PIN, and a close request that must only
 * minimise the stage. fx runs work on the JavaFX thread and waits for it, and waitUntil repeats a
 * check there until it holds.
 */
package tr.com.ixravia.esign_client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Xvfb altında JavaFX ile PIN penceresi, kart yerine SoftHSM2 ile. */
public class PinWindowTest {

    private static final String DLL_PATH = "/usr/lib/libakisp11.so";

    @BeforeAll
    static void startToolkit() {
        Platform.startup(() -> { });
    }

    @Test
    void pinWindowChecksAndVerifiesPin() throws Exception {
        LocalHttpServer server = new LocalHttpServer(DLL_PATH);
        server.start();
        Stage stage = fx(Stage::new);
        PinWindow window = fx(() -> new PinWindow(stage, server, "Tubitak AKIS"));
        try {
            fx(() -> { window.show(); return null; });
            Parent root = stage.getScene().getRoot();
            PasswordField pinField = (PasswordField) root.lookup(".password-field");
            waitUntil(() -> shows(root, "E-imza cihazı takılı") && !pinField.isDisabled());

            // Three characters trips the minimum-length message.
            enterPin(pinField, "123");
            waitUntil(() -> shows(root, "PIN en az 4 karakter olmalı."));

            enterPin(pinField, "000000");
            waitUntil(() -> shows(root, "PIN yanlış") && shows(root, "Tekrar Dene"));

            // Doğrulama sürerken kart çıkarılırsa sonucu PIN saklanmadan yok sayılır
            CardMonitor.CardListener card = cardListener(window);
            // While this block holds the handler's lock, any synchronized call on the handler
            // waits. That keeps the window showing Doğrulanıyor... while the removal is fired.
            synchronized (server.getEsignHandler()) {
                enterPin(pinField, "123456");
                waitUntil(() -> shows(root, "Doğrulanıyor..."));
                card.onCardRemoved();
                waitUntil(() -> shows(root, "E-imza cihazı bekleniyor..."));
            }
            // Once the lock is released the pending check can finish; 1.5 s later the handler must
            // still report no verified PIN.
            Thread.sleep(1500);
            assertFalse(server.getEsignHandler().isPinVerified());
            assertTrue(fx(() -> shows(root, "Cihaz Bekleniyor")));
            card.onCardInserted();
            waitUntil(() -> shows(root, "E-imza cihazı takılı") && !pinField.isDisabled());

            enterPin(pinField, "123456");
            // 123456 is accepted where 000000 was refused, and the handler then reports the PIN as
            // verified.
            waitUntil(() -> shows(root, "✓ Doğrulandı"));
            assertTrue(server.getEsignHandler().isPinVerified());

            fx(() -> { stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
            // The stage is expected to be minimised and still showing, not closed.
            waitUntil(() -> stage.isIconified() && stage.isShowing());
        } finally {
            // Cleanup runs stopMonitor first, then hides the stage on the FX thread, then calls
            // server.stop, which also cleans up the handler.
            window.stopMonitor();
            fx(() -> { stage.hide(); return null; });
            server.stop();
        }
    }

    /**
     * Reads the private cardMonitor field and that monitor's listener by reflection, so card
     * events can be fired by hand; renaming either field breaks this helper.
     */
    private static CardMonitor.CardListener cardListener(PinWindow window) throws Exception {
        Field monitor = PinWindow.class.getDeclaredField("cardMonitor");
        Field listener = CardMonitor.class.getDeclaredField("listener");
        monitor.setAccessible(true);
        listener.setAccessible(true);
        return (CardMonitor.CardListener) listener.get(monitor.get(window));
    }

    private static void enterPin(PasswordField pinField, String pin) throws Exception {
        fx(() -> {
            pinField.setText(pin);
            // Fires the field's action handler as pressing Enter would.
            pinField.fireEvent(new ActionEvent());
            return null;
        });
    }

    /**
     * Depth-first search for a Labeled whose text matches exactly; it must run on the FX thread.
     */
    private static boolean shows(Parent parent, String text) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (node instanceof Labeled labeled && text.equals(labeled.getText())) return true;
            if (node instanceof Parent child && shows(child, text)) return true;
        }
        return false;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < deadline, "Beklenen durum gelmedi.");
            Thread.sleep(100);
        }
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // The 10-second limit makes a blocked FX thread fail the test instead of hanging it.
        return future.get(10, TimeUnit.SECONDS);
    }
}
