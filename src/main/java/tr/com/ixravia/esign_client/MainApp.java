/*
 * Runs a desktop e-signature service that starts only when no other copy already holds a fixed
 * local port. On start it logs the environment, sets icons, loads the origin whitelist in the
 * background and asks VersionChecker whether to continue. Depending on that result it shows a
 * blocking or optional update window and may call startApp, which detects drivers, picks one or
 * asks the user, then launchWithDriver starts LocalHttpServer on that library and opens PinWindow.
 * On Linux, closing the window minimizes it; on other systems a tray icon offers reopen and exit.
 * shutdown and stop share the httpServer, pinWindow and trayIcon fields.
 */
package tr.com.ixravia.esign_client;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

/**
 * JavaFX entry point; the three instance fields stay null until launchWithDriver and setupTray
 * fill them, which is why shutdown and stop check each one before use.
 */
public class MainApp extends Application {

    /**
     * Set only by setupTray when the system tray is supported; shutdown removes it if present.
     */
    private TrayIcon trayIcon;
    /**
     * Created in launchWithDriver after the server is running; shutdown stops its monitor.
     */
    private PinWindow pinWindow;
    /**
     * Holds the server built with the chosen library path; it stays null if no driver was chosen,
     * and construction can fail before it is assigned.
     */
    private LocalHttpServer httpServer;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Implicit exit is off so the process keeps running while no window is visible, for
        // example with the PIN window hidden to the tray or the update notice dismissed; exiting
        // therefore needs explicit calls such as shutdown, showError or System.exit.
        Platform.setImplicitExit(false);
        AppLogger.info("=== Uygulama başlatıldı ===");
        AppLogger.info("Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        AppLogger.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch")
                + " v" + System.getProperty("os.version"));

        if (LibraryDetector.isMac()) setupMacOs();
        setupStageIcons(primaryStage);

        // Whitelist yükle
        new Thread(() -> {
            // Runs off the FX thread because startAutoRefresh does a blocking HTTP fetch before
            // scheduling; startup does not wait, so until the fetch finishes only the local list
            // applies.
            OriginWhitelist.startAutoRefresh();
            AppLogger.info("✔ Origin whitelist yüklendi.");
        }).start();

        // Versiyon kontrolü
        new Thread(() -> {
            // The version check runs on its own thread so the network call does not block the FX
            // thread; the result is handed back through Platform.runLater because all stage work
            // must happen on the FX thread.
            VersionChecker.VersionResult result = VersionChecker.check();
            Platform.runLater(() -> {
                // UPDATE_REQUIRED reuses the primary stage and never calls startApp, so no service
                // starts; UPDATE_AVAILABLE shows its notice in a new stage so the primary stage
                // stays free for startApp. Any other status leaves the app running with no window
                // and no service.
                switch (result.status()) {
                    case UPDATE_REQUIRED -> showUpdateWindow(primaryStage, result, true);
                    case UPDATE_AVAILABLE -> {
                        showUpdateWindow(new Stage(), result, false);
                        startApp(primaryStage);
                    }
                    case UP_TO_DATE -> startApp(primaryStage);
                    default -> {
                    }
                }
            });
        }).start();
    }

    private void setupMacOs() {
        try {
            // Reflection avoids a compile-time dependency on the Apple-specific class; where it is
            // absent or inaccessible the exception is caught and only logged.
            Class<?> appClass = Class.forName("com.apple.eawt.Application");
            Object macApp = appClass.getMethod("getApplication").invoke(null);
            // The dock icon is set only if the 512-pixel resource exists; a missing resource is
            // skipped without logging.
            try (InputStream is = getClass().getResourceAsStream("/icons/app-icon-512.png")) {
                if (is != null) {
                    Image dockIcon = java.awt.Toolkit.getDefaultToolkit()
                            .createImage(is.readAllBytes());
                    appClass.getMethod("setDockIconImage", Image.class).invoke(macApp, dockIcon);
                }
            }
            AppLogger.info("✔ macOS entegrasyonu aktif.");
        } catch (Exception e) {
            AppLogger.info("macOS entegrasyonu atlandı: " + e.getMessage());
        }
    }

    private void setupStageIcons(Stage stage) {
        try {
            // Each size that exists is added and missing ones are skipped; because the catch sits
            // outside the loop, a failure on one size stops the remaining sizes from loading.
            for (int size : new int[]{16, 32, 64, 256, 512}) {
                try (InputStream is = getClass().getResourceAsStream("/icons/app-icon-" + size + ".png")) {
                    if (is != null) stage.getIcons()
                            .add(new javafx.scene.image.Image(is));
                }
            }
        } catch (Exception e) {
            AppLogger.error("İkon yüklenemedi: " + e.getMessage(), e);
        }
    }

    // ── Versiyon OK, uygulamayı başlat ──────────────────────────

    private void startApp(Stage primaryStage) {
        // Tüm mevcut sürücüleri bul
        Map<String, String> allDrivers = LibraryDetector.detectAll();
        // Keys are driver display names and values are library paths for LocalHttpServer; an empty
        // map ends on the error screen, one entry is used directly, and several open the picker.
        AppLogger.info("Bulunan sürücüler: " + allDrivers.keySet());

        // With no drivers no server is started, and the primary stage becomes the error screen
        // whose close button ends the process.
        if (allDrivers.isEmpty()) {
            // Hiç sürücü yok — hata ekranı göster
            showDriverNotFoundError(primaryStage);
            return;
        }

        // The single driver is also saved as preferred, so a later run that finds several drivers
        // preselects it in the dialog.
        if (allDrivers.size() == 1) {
            // Tek sürücü varsa otomatik seç
            var entry = allDrivers.entrySet().iterator().next();
            ConfigManager.setPreferredDriver(entry.getKey());
            AppLogger.info("Tek sürücü otomatik seçildi: " + entry.getKey() + " -> " + entry.getValue());
            launchWithDriver(primaryStage, entry.getValue(), entry.getKey());
        } else {
            // Birden fazla sürücü — kullanıcıya sor
            String preferred = ConfigManager.getPreferredDriver();
            // The saved preference is used only if that driver is still detected; otherwise the
            // dialog opens with nothing selected and OK disabled.
            String preselect = (preferred != null && allDrivers.containsKey(preferred))
                    ? preferred : null;
            showDriverSelectionDialog(primaryStage, allDrivers, preselect, (chosenName, chosenPath) -> {
                ConfigManager.setPreferredDriver(chosenName);
                AppLogger.info("Sürücü seçildi: " + chosenName + " -> " + chosenPath);
                launchWithDriver(primaryStage, chosenPath, chosenName);
            });
        }
    }

    /**
     * Starts the local HTTP service on the given library, then builds the PIN window bound to it.
     * If the server fails, showError reports it and exits JavaFX, and neither the PIN window nor
     * the tray is created. Window-closing behavior then splits by OS: Linux gets a
     * minimize-on-close handler plus an exit callback on the PIN window, other systems get the
     * tray menu.
     */
    private void launchWithDriver(Stage primaryStage, String libPath, String driverName) {
        try {
            httpServer = new LocalHttpServer(libPath);
            httpServer.start();
        } catch (Exception e) {
            AppLogger.error("E-İmza servisi başlatılamadı", e);
            showError("E-İmza servisi başlatılamadı:\n" + e.getMessage());
            return;
        }

        // PinWindow receives the running server, so it must be built after start() has succeeded.
        pinWindow = new PinWindow(primaryStage, httpServer, driverName);

        if (LibraryDetector.isLinux()) {
            Platform.setImplicitExit(false);
            // Consuming the close request keeps the stage alive and iconifies it instead; exiting
            // goes through the onExit callback wired to shutdown.
            primaryStage.setOnCloseRequest(event -> {
                event.consume();
                primaryStage.setIconified(true);
                AppLogger.info("Pencere minimize edildi (Linux). Dock'tan tekrar açılabilir.");
            });
            pinWindow.setOnExit(this::shutdown);
        } else {
            // When the tray is unsupported, setupTray also schedules a show of the PIN window;
            // otherwise it only adds the tray icon.
            setupTray();
        }

        pinWindow.show();
    }

    // ── Sürücü seçim dialog'u ───────────────────────────────────

    private void showDriverSelectionDialog(Stage owner,
            Map<String, String> drivers,
            String preselect,
            java.util.function.BiConsumer<String, String> onSelected) {

        // Application-modal and undecorated, so there is no title-bar close button; moving on
        // requires choosing a driver and pressing OK.
        Stage dialog = new Stage();
        dialog.initOwner(owner);
        dialog.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        dialog.initStyle(StageStyle.UNDECORATED);

        VBox root = new VBox(16);
        root.setAlignment(javafx.geometry.Pos.CENTER);
        root.setPadding(new Insets(32));
        root.setPrefWidth(380);
        root.setStyle("-fx-background-color: #FFFFFF; " +
                "-fx-border-color: #E0E0E0; -fx-border-width: 1;");

        Label title = new Label("🔧 PKCS#11 Sürücüsü Seçin");
        title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #1A3A6B;");

        Label desc = new Label("Lütfen kullanmak istediğiniz kart sürücüsünü seçin:");
        desc.setStyle("-fx-font-size: 12px; -fx-text-fill: #5A6A7E;");

        javafx.scene.control.ComboBox<String> combo = new javafx.scene.control.ComboBox<>();
        // Items are the map keys in the map's iteration order; the path is looked up again by name
        // when OK is pressed.
        combo.getItems().addAll(drivers.keySet());
        combo.setPromptText("Sürücü seçin...");
        combo.setPrefWidth(300);

        Button okBtn = new Button("Tamam");
        okBtn.setPrefWidth(200);
        okBtn.setPrefHeight(38);
        // OK starts disabled and grey; the combo handler below enables it and switches to the dark
        // color once a value is chosen.
        okBtn.setDisable(true);
        okBtn.setStyle(
                "-fx-background-color: #95A5A6; " +
                        "-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; " +
                        "-fx-background-radius: 8; -fx-cursor: hand;");

        combo.setOnAction(e -> {
            okBtn.setDisable(combo.getValue() == null);
            okBtn.setStyle(
                    "-fx-background-color: " + (combo.getValue() != null ? "#1A3A6B; " : "#95A5A6; ") +
                            "-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; " +
                            "-fx-background-radius: 8; -fx-cursor: hand;");
        });

        // The dialog is closed before the callback, so service startup in onSelected runs with the
        // dialog gone; name is non-null here because the button stays disabled until a value
        // exists.
        okBtn.setOnAction(e -> {
            String name = combo.getValue();
            dialog.close();
            onSelected.accept(name, drivers.get(name));
        });

        root.getChildren().addAll(title, desc, combo, okBtn);

        Scene scene = new Scene(root);
        dialog.setScene(scene);

        // Centers on the primary screen's visual bounds using the 380 preferred width and a fixed
        // height of 300, because the stage has no measured size before it is shown.
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        dialog.setX(screen.getMinX() + (screen.getWidth() - 380) / 2.0);
        dialog.setY(screen.getMinY() + (screen.getHeight() - 300) / 2.0);
        dialog.show();

        // Varsayılanı önceden seç
        if (preselect != null) {
            // Enables and restyles the button directly so the preselected state matches what the
            // combo handler sets for a chosen value.
            combo.setValue(preselect);
            okBtn.setDisable(false);
            okBtn.setStyle(
                    "-fx-background-color: #1A3A6B; " +
                            "-fx-text-fill: white; -fx-font-size: 13px; -fx-font-weight: bold; " +
                            "-fx-background-radius: 8; -fx-cursor: hand;");
        }
    }

    private void showDriverNotFoundError(Stage stage) {
        // initStyle is only allowed before a stage is first shown; on this path the primary stage
        // has not been shown yet.
        stage.initStyle(StageStyle.UNDECORATED);

        VBox root = new VBox(16);
        root.setAlignment(javafx.geometry.Pos.CENTER);
        root.setPadding(new Insets(32));
        root.setPrefWidth(380);
        root.setStyle("-fx-background-color: #FFFFFF; " +
                "-fx-border-color: #E0E0E0; -fx-border-width: 1;");

        Label icon = new Label("⚠️");
        icon.setStyle("-fx-font-size: 36px;");

        Label title = new Label("E-İmza Sürücüsü Bulunamadı");
        title.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #1A3A6B;");

        // The hint names driver library files for the detected OS, checking macOS first and
        // falling back to the Linux names for any other OS.
        String hint = LibraryDetector.isMac()
                ? "Lütfen kart sürücünüzü yükleyin.\n(Akis veya SafeNet eToken)"
                : LibraryDetector.isWindows()
                        ? "Lütfen kart sürücünüzü yükleyin.\n(akisp11.dll veya eTPKCS11.dll)"
                        : "Lütfen kart sürücünüzü yükleyin.\n(libakisp11.so veya libeTPkcs11.so)";

        Label message = new Label(hint);
        message.setStyle("-fx-font-size: 12px; -fx-text-fill: #5A6A7E; -fx-text-alignment: center;");
        message.setWrapText(true);

        Button closeBtn = new Button("Kapat");
        closeBtn.setPrefWidth(200);
        closeBtn.setPrefHeight(38);
        closeBtn.setStyle("-fx-background-color: #1A3A6B; -fx-text-fill: white; " +
                "-fx-font-size: 13px; -fx-background-radius: 8; -fx-cursor: hand;");
        closeBtn.setOnAction(e -> {
            stage.close();
            // System.exit is deferred with runLater so the close finishes first; an explicit exit
            // is needed because implicit exit was turned off in start.
            Platform.runLater(() -> System.exit(0));
        });

        root.getChildren().addAll(icon, title, message, closeBtn);

        Scene scene = new Scene(root);
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.show();
    }

    // ── Versiyon güncelleme penceresi ───────────────────────────

    private void showUpdateWindow(Stage stage, VersionChecker.VersionResult result, boolean required) {
        // For a required update this is the primary stage, so initStyle works only because it has
        // not been shown; the optional case passes a fresh stage.
        stage.initStyle(StageStyle.UNDECORATED);

        VBox root = new VBox(16);
        root.setAlignment(javafx.geometry.Pos.CENTER);
        root.setPadding(new Insets(32));
        root.setPrefWidth(360);
        root.setStyle("-fx-background-color: #FFFFFF; " +
                "-fx-border-color: #E0E0E0; -fx-border-width: 1; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);");

        Label icon = new Label(required ? "⚠️" : "🔔");
        icon.setStyle("-fx-font-size: 36px;");

        Label title = new Label(required ? "Zorunlu Güncelleme" : "Yeni Versiyon Mevcut");
        title.setStyle("-fx-font-family: 'Georgia'; -fx-font-size: 16px; " +
                "-fx-font-weight: bold; -fx-text-fill: #1A3A6B;");

        String desc = required
                ? "Bu versiyon artık desteklenmiyor.\nDevam etmek için güncelleme zorunludur."
                : "Yeni bir versiyon mevcut. Güncellemek ister misiniz?";
        // Server-provided text, if any, is appended after a blank line.
        if (result.message() != null)
            desc += "\n\n" + result.message();

        Label message = new Label(desc);
        message.setStyle("-fx-font-size: 12px; -fx-text-fill: #5A6A7E; -fx-text-alignment: center;");
        message.setWrapText(true);
        message.setMaxWidth(300);

        Label versionInfo = new Label("Mevcut: v" + VersionChecker.CURRENT_VERSION +
                "   →   Yeni: v" + result.latestVersion());
        versionInfo.setStyle("-fx-font-size: 11px; -fx-text-fill: #95A5A6;");

        Button downloadBtn = new Button("⬇  Yeni Versiyonu İndir");
        downloadBtn.setPrefWidth(240);
        downloadBtn.setPrefHeight(40);
        downloadBtn.setStyle("-fx-background-color: #1A3A6B; -fx-text-fill: white; " +
                "-fx-font-size: 13px; -fx-font-weight: bold; " +
                "-fx-background-radius: 8; -fx-cursor: hand;");
        // The browser is skipped when no URL is given; for a required update the process exits
        // after the click either way, since no service was started.
        downloadBtn.setOnAction(e -> {
            if (result.downloadUrl() != null)
                openBrowser(result.downloadUrl());
            if (required) {
                // System.exit follows Platform.exit so the JVM ends at once instead of waiting on
                // other threads.
                Platform.exit();
                System.exit(0);
            }
        });

        root.getChildren().addAll(icon, title, message, versionInfo, downloadBtn);

        if (!required) {
            Button skipBtn = new Button("Şimdi Değil");
            skipBtn.setPrefWidth(240);
            skipBtn.setPrefHeight(36);
            skipBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: #95A5A6; " +
                    "-fx-font-size: 12px; -fx-cursor: hand; " +
                    "-fx-border-color: #E0E0E0; -fx-border-radius: 8; -fx-background-radius: 8;");
            // Hiding only dismisses the notice; startApp was already called alongside it, so the
            // service keeps running.
            skipBtn.setOnAction(e -> stage.hide());
            root.getChildren().add(skipBtn);
        }

        Scene scene = new Scene(root);
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        stage.setScene(scene);
        stage.centerOnScreen();
        stage.show();
    }

    // ── System tray ─────────────────────────────────────────────

    private void setupTray() {
        System.setProperty("javax.accessibility.assistive_technologies", "");
        if (!SystemTray.isSupported()) {
            // Without tray support there is no tray menu, so the PIN window is shown through
            // runLater.
            Platform.runLater(() -> pinWindow.show());
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();
        PopupMenu popup = new PopupMenu();
        MenuItem openItem = new MenuItem("Aç");
        MenuItem statusItem = new MenuItem("● Servis Çalışıyor  v" + VersionChecker.CURRENT_VERSION);
        MenuItem exitItem = new MenuItem("Kapat");
        // The disabled item acts as a read-only status line showing the current version.
        statusItem.setEnabled(false);

        // AWT listeners run on the AWT event thread, so window actions are passed to the FX thread
        // with runLater; shutdown is called directly from the AWT thread.
        openItem.addActionListener(e -> Platform.runLater(() -> pinWindow.show()));
        exitItem.addActionListener(e -> shutdown());

        popup.add(openItem);
        popup.addSeparator();
        popup.add(statusItem);
        popup.addSeparator();
        popup.add(exitItem);

        Image icon = loadTrayImage();
        trayIcon = new TrayIcon(icon, "E-İmza Servisi v" + VersionChecker.CURRENT_VERSION, popup);
        trayIcon.setImageAutoSize(true);
        // The icon's own action event reopens the PIN window, the same as the open menu item.
        trayIcon.addActionListener(e -> Platform.runLater(() -> pinWindow.show()));

        try {
            // If adding fails the error is only logged; the field still holds the icon, so
            // shutdown's later removal attempt runs inside its own catch.
            tray.add(trayIcon);
        } catch (AWTException e) {
            AppLogger.error("Tray eklenemedi", e);
        }
    }

    /**
     * Returns the bundled tray image, or the drawn fallback when the resource is missing or
     * reading throws.
     */
    private Image loadTrayImage() {
        try (InputStream is = getClass().getResourceAsStream("/icons/tray-icon.png")) {
            if (is != null)
                return ImageIO.read(is);
        } catch (Exception e) {
            AppLogger.error("Tray ikonu yüklenemedi", e);
        }
        return createFallbackTrayIcon();
    }

    private Image createFallbackTrayIcon() {
        // A 64x64 ARGB image keeps the area outside the rounded square transparent; the white bold
        // letter is drawn at a fixed baseline inside it.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(0xE6, 0x5A, 0x14));
        g.fillRoundRect(0, 0, 64, 64, 16, 16);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 40));
        g.drawString("i", 22, 50);
        g.dispose();
        return img;
    }

    private void openBrowser(String url) {
        try {
            // Failures such as an unsupported Desktop or a malformed URL are logged, not shown to
            // the user.
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception e) {
            AppLogger.error("Tarayıcı açılamadı: " + url, e);
        }
    }

    private void showError(String message) {
        // Runs on the FX thread; Platform.exit follows only after the alert is dismissed, because
        // showAndWait blocks until then.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("E-İmza Hatası");
            alert.setContentText(message);
            alert.showAndWait();
            Platform.exit();
        });
    }

    /**
     * Tears down in order: tray icon, PIN window monitor, HTTP server, whitelist scheduler, then
     * JavaFX. Platform.exit also triggers stop(), which repeats the server and whitelist stops. A
     * background thread then waits 800 ms and calls System.exit, which ends the process even if
     * non-daemon threads remain.
     */
    private void shutdown() {
        AppLogger.info("Uygulama kapatılıyor...");
        if (trayIcon != null)
            try {
                SystemTray.getSystemTray().remove(trayIcon);
            } catch (Exception ignored) {
            }
        if (pinWindow != null)
            pinWindow.stopMonitor();
        if (httpServer != null)
            httpServer.stop();
        OriginWhitelist.stop();
        Platform.exit();
        new Thread(() -> {
            try {
                Thread.sleep(800);
            } catch (InterruptedException ignored) {
            }
            System.exit(0);
        }).start();
    }

    @Override
    public void stop() {
        if (httpServer != null)
            httpServer.stop();
        OriginWhitelist.stop();
    }

    // Tek instance kontrolü için port kilitsi
    private static final int LOCK_PORT = 51999;
    /**
     * Kept in a static field for the whole run so the bound socket stays open; a second copy then
     * fails to bind the same port.
     */
    private static java.net.ServerSocket instanceLock;

    /**
     * The lock check runs before launch, so a second copy never starts JavaFX. The Swing message
     * is queued on the event thread while the main thread sleeps 1.5 s to let it appear, then
     * System.exit ends that copy.
     */
    public static void main(String[] args) {
        // Zaten çalışan instance var mı?
        if (!acquireInstanceLock()) {
            // Swing MessageDialog ile bildir
            javax.swing.SwingUtilities.invokeLater(() -> javax.swing.JOptionPane.showMessageDialog(
                    null,
                    "E-İmza Servisi zaten çalışıyor.\nLütfen görev çubuğundaki / dock'taki simgeye tıklayın.",
                    "E-İmza Servisi",
                    javax.swing.JOptionPane.INFORMATION_MESSAGE));
            try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
            System.exit(0);
        }
        launch(args);
    }

    /**
     * Any IOException counts as another instance running, including the port being held by an
     * unrelated program.
     */
    private static boolean acquireInstanceLock() {
        try {
            instanceLock = new java.net.ServerSocket(LOCK_PORT);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
