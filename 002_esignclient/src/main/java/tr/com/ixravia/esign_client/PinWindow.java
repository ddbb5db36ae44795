/*
 * A small undecorated JavaFX window placed near the bottom-right of the primary screen that waits
 * for an e-signature card and lets the user enter its PIN. A CardMonitor, built on the agent held
 * by the HTTP server's e-sign handler, reports card insertion and removal. Those reports are moved
 * onto the FX thread, where setState switches the status dot, PIN field and button between five
 * states. A submitted PIN is checked on a background thread through the handler's
 * getCertificateInfo; back on the FX thread it is then either stored with setVerifiedPin or its
 * error text is shown. Closing the window only hides it, and stopMonitor ends the card watch.
 */
package tr.com.ixravia.esign_client;

import java.io.InputStream;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Popup PIN penceresi.
 * Ekranın sağ alt köşesine konumlanır.
 */
public class PinWindow {

    // ── Durum ─────────────────────────────────────────────────────────────
    private enum AppState {
        /**
         * The state decides which controls are enabled: handlePinSubmit accepts input only in
         * CARD_READY or ERROR, and background results are dropped unless the state is still
         * CHECKING.
         */
        NO_CARD,        // Kart yok
        CARD_READY,     // Kart takılı, PIN bekleniyor
        CHECKING,       // PIN doğrulanıyor
        VERIFIED,       // Doğrulandı
        ERROR           // Hata oluştu
    }

    private final Stage stage;
    private final LocalHttpServer httpServer;
    /**
     * Not final because it is assigned in startCardMonitor, after buildUI has created the
     * controls.
     */
    private CardMonitor cardMonitor;
    private final String driverName;

    // UI elemanları
    private PasswordField pinField;
    private Button actionButton;
    private Label statusLabel;
    private Circle statusDot;
    private Label statusText;

    /**
     * Starts as NO_CARD to match the controls buildUI creates with the field and button disabled;
     * nothing else changes it until the monitor reports a card.
     */
    private AppState appState = AppState.NO_CARD;

    /**
     * buildUI runs before startCardMonitor so that the controls setState changes already exist
     * when the first card event arrives.
     */
    public PinWindow(Stage stage, LocalHttpServer httpServer, String driverName) {
        this.stage      = stage;
        this.httpServer = httpServer;
        this.driverName = driverName;
        buildUI();
        startCardMonitor();
    }

    // ── Pencere Yönetimi ──────────────────────────────────────────────────

    public void show() {
        stage.show();
        // toFront raises the window above others when it is shown again after being hidden.
        stage.toFront();
    }

    public void hide() {
        stage.hide();
    }

    // ── Kart Monitörü ─────────────────────────────────────────────────────

    private void startCardMonitor() {
        SmartCardAgent agent = httpServer.getEsignHandler().getAgent();
        cardMonitor = new CardMonitor(agent, new CardMonitor.CardListener() {
            @Override public void onCardInserted() {
                // Listener calls are wrapped in Platform.runLater so setState, which changes
                // JavaFX controls, always runs on the FX application thread.
                Platform.runLater(() -> setState(AppState.CARD_READY));
            }
            @Override public void onCardRemoved() {
                Platform.runLater(() -> {
                    // The stored PIN is cleared before the state drops to NO_CARD, so a PIN
                    // verified for the removed card is not kept for later requests.
                    httpServer.getEsignHandler().clearVerifiedPin();
                    setState(AppState.NO_CARD);
                });
            }
        });
        cardMonitor.start();
    }

    public void stopMonitor() {
        // Does nothing if no monitor was created.
        if (cardMonitor != null) cardMonitor.stop();
    }

    // ── UI Durumu ─────────────────────────────────────────────────────────

    private void setState(AppState state) {
        // appState is written before the controls change, so the CHECKING guards in
        // handlePinSubmit's callbacks see the new state.
        appState = state;
        switch (state) {
            case NO_CARD -> {
                statusDot.setFill(Color.web("#E74C3C"));
                statusText.setText("E-imza cihazı bekleniyor...");
                statusText.setStyle("-fx-font-size: 11px; -fx-text-fill: #E74C3C;");
                pinField.setDisable(true);
                pinField.clear();
                actionButton.setDisable(true);
                actionButton.setText("Cihaz Bekleniyor");
                actionButton.setStyle(baseButtonStyle("#95A5A6"));
                // Leaving a card-present state also empties the PIN field and the message label.
                clearStatus();
            }
            case CARD_READY -> {
                statusDot.setFill(Color.web("#2ECC71"));
                statusText.setText("E-imza cihazı takılı");
                statusText.setStyle("-fx-font-size: 11px; -fx-text-fill: #27AE60;");
                pinField.setDisable(false);
                pinField.requestFocus();
                actionButton.setDisable(false);
                actionButton.setText("PIN ile Doğrula");
                actionButton.setStyle(baseButtonStyle("#1A3A6B"));
                clearStatus();
                // A short pulse on the dot draws attention to the newly inserted card.
                pulseAnimation(statusDot);
            }
            case CHECKING -> {
                statusDot.setFill(Color.web("#F39C12"));
                statusText.setText("Doğrulanıyor...");
                statusText.setStyle("-fx-font-size: 11px; -fx-text-fill: #F39C12;");
                pinField.setDisable(true);
                actionButton.setDisable(true);
                actionButton.setText("Doğrulanıyor...");
                // CHECKING does not clear statusLabel, so a message from a previous attempt stays
                // visible while the check runs.
                actionButton.setStyle(baseButtonStyle("#95A5A6"));
            }
            case VERIFIED -> {
                statusDot.setFill(Color.web("#27AE60"));
                statusText.setText("E-imza cihazı takılı");
                statusText.setStyle("-fx-font-size: 11px; -fx-text-fill: #27AE60;");
                pinField.setDisable(true);
                actionButton.setDisable(true);
                actionButton.setText("✓ Doğrulandı");
                actionButton.setStyle(baseButtonStyle("#27AE60"));
                showStatus("✓ Kimlik doğrulandı. Web üzerinden giriş yapabilirsiniz.", true);
            }
            case ERROR -> {
                // ERROR keeps the card-present dot and text because the card is still inserted;
                // statusLabel is not cleared here, so the message the caller showed just before
                // setState(ERROR) stays on screen.
                statusDot.setFill(Color.web("#2ECC71"));
                statusText.setText("E-imza cihazı takılı");
                statusText.setStyle("-fx-font-size: 11px; -fx-text-fill: #27AE60;");
                pinField.setDisable(false);
                pinField.clear();
                pinField.requestFocus();
                actionButton.setDisable(false);
                actionButton.setText("Tekrar Dene");
                actionButton.setStyle(baseButtonStyle("#1A3A6B"));
            }
        }
    }

    // ── UI Kurulum ────────────────────────────────────────────────────────

    private void buildUI() {
        stage.setTitle("E-İmza Servisi");
        stage.setResizable(false);
        // initStyle can only be set before the stage is first shown, which is why it is done while
        // the UI is built.
        stage.initStyle(StageStyle.UNDECORATED);

        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Position uses a fixed 340 by 460 size with a 20 pixel margin; with visual bounds ending
        // at 1920 by 1040, X becomes 1560 and Y becomes 560.
        stage.setX(screen.getMaxX() - 340 - 20);
        stage.setY(screen.getMaxY() - 460 - 20);

        VBox root = new VBox();
        root.setStyle("""
            -fx-background-color: #FFFFFF;
            -fx-border-color: #E0E0E0;
            -fx-border-width: 1;
            -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 20, 0, 0, 4);
            """);
        root.setPrefWidth(340);

        root.getChildren().addAll(
                buildTitleBar(),
                buildHeader(),
                buildDriverInfoBar(),
                buildCardStatusBar(),
                buildDivider(),
                buildPinSection(),
                buildFooter()
        );

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        // Çerçevesiz pencere fareyle sürüklenebilir
        enableDrag(root);

        // Kapatma isteğinde gizle
        stage.setOnCloseRequest(e -> {
            // The close request is consumed so the window is hidden rather than closed.
            e.consume();
            hide();
        });

        // Kapatma isteklerini engelle
        stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, e -> e.consume());
    }

    // ── Başlık Çubuğu ─────────────────────────────────────────────────────

    private HBox buildTitleBar() {
        HBox bar = new HBox();
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8, 12, 8, 16));
        bar.setStyle("-fx-background-color: #1A3A6B;");

        Label logo = new Label("e·");
        logo.setStyle("-fx-font-family: 'Georgia'; -fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #4FC3F7;");

        Label appName = new Label("imza");
        appName.setStyle("-fx-font-family: 'Georgia'; -fx-font-size: 16px; -fx-text-fill: #FFFFFF;");

        Label version = new Label("v1.0");
        version.setStyle("-fx-font-size: 9px; -fx-text-fill: rgba(255,255,255,0.4); -fx-padding: 0 0 0 6;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button closeBtn = new Button("✕");
        closeBtn.setStyle("-fx-background-color: transparent; -fx-text-fill: rgba(255,255,255,0.6); -fx-font-size: 12px; -fx-cursor: hand; -fx-padding: 2 6 2 6;");
        // Hover brightens the button by replacing the alpha text "0.6)" with "1.0)" in its style
        // string, and exit swaps it back; both depend on that exact text.
        closeBtn.setOnMouseEntered(e -> closeBtn.setStyle(closeBtn.getStyle().replace("0.6)", "1.0)")));
        closeBtn.setOnMouseExited(e  -> closeBtn.setStyle(closeBtn.getStyle().replace("1.0)", "0.6)")));
        closeBtn.setOnAction(e -> hide());

        bar.getChildren().addAll(logo, appName, version, spacer, closeBtn);
        return bar;
    }

    // ── Header ────────────────────────────────────────────────────────────

    private VBox buildHeader() {
        VBox header = new VBox(6);
        header.setAlignment(Pos.CENTER);
        header.setPadding(new Insets(24, 24, 18, 24));
        header.setStyle("-fx-background-color: #F8FAFF;");

        // Logo — resources/icons/logo.png kullan
        javafx.scene.Node headerLogo;
        // try-with-resources closes the stream; a missing resource gives null, and any failure
        // while loading the image also falls back to the drawn logo.
        try (InputStream is = getClass().getResourceAsStream("/icons/logo.png")) {
            if (is != null) {
                ImageView logoImg = new ImageView(new Image(is));
                logoImg.setFitWidth(120);
                logoImg.setFitHeight(120);
                // The image is scaled to fit a 120 by 120 box while keeping its aspect ratio.
                logoImg.setPreserveRatio(true);
                headerLogo = logoImg;
            } else {
                // Fallback: dairesel logo (logo dosyası bulunamazsa)
                headerLogo = buildFallbackLogo();
            }
        } catch (Exception e) {
            headerLogo = buildFallbackLogo();
        }

        Label subtitle = new Label("E-İmza Kimlik Doğrulama Servisi");
        subtitle.setStyle("-fx-font-size: 10px; -fx-text-fill: #8A9BB5;");

        header.getChildren().addAll(headerLogo, subtitle);
        return header;
    }

    // Logo bulunamazsa gösterilecek yedek
    private StackPane buildFallbackLogo() {
        StackPane logoCircle = new StackPane();
        Circle circle = new Circle(28);
        circle.setFill(Color.web("#1A3A6B"));
        circle.setEffect(new DropShadow(8, Color.web("#1A3A6B44")));
        Label logoText = new Label("e");
        logoText.setStyle("-fx-font-family: 'Georgia'; -fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: #4FC3F7;");
        logoCircle.getChildren().addAll(circle, logoText);
        return logoCircle;
    }

    // ── Kart Durum Çubuğu ─────────────────────────────────────────────────

    private HBox buildCardStatusBar() {
        HBox row = new HBox(8);
        row.setAlignment(Pos.CENTER);
        row.setPadding(new Insets(10, 24, 10, 24));
        row.setStyle("-fx-background-color: #F0F4FF; -fx-border-color: #E0E8FF; -fx-border-width: 0 0 1 0;");

        // statusDot and statusText are assigned only here, so this builder must run before any
        // setState call.
        statusDot = new Circle(5);
        statusDot.setFill(Color.web("#E74C3C"));

        statusText = new Label("E-imza cihazı bekleniyor...");
        statusText.setStyle("-fx-font-size: 11px; -fx-text-fill: #E74C3C;");

        row.getChildren().addAll(statusDot, statusText);
        return row;
    }

    // ── PIN Bölümü ────────────────────────────────────────────────────────

    private VBox buildPinSection() {
        VBox section = new VBox(12);
        section.setPadding(new Insets(22, 24, 20, 24));

        Label pinLabel = new Label("PIN KODU");
        pinLabel.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-text-fill: #8A9BB5; -fx-letter-spacing: 1;");

        pinField = new PasswordField();
        pinField.setPromptText("••••••");
        pinField.setDisable(true);
        pinField.setStyle("""
            -fx-font-size: 20px;
            -fx-background-color: #F8FAFF;
            -fx-border-color: #CBD5E8;
            -fx-border-width: 1.5;
            -fx-border-radius: 8;
            -fx-background-radius: 8;
            -fx-padding: 10 16 10 16;
            -fx-text-fill: #1A3A6B;
            """);

        pinField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Caps the PIN at 8 characters: an edit that would make it longer restores the
            // previous text, so pasting "123456789" into an empty field leaves it empty; the
            // restore triggers the listener again with a short value, so it does not loop.
            if (newVal.length() > 8) pinField.setText(oldVal);
        });

        pinField.focusedProperty().addListener((obs, old, focused) -> {
            String borderColor = focused ? "#1A3A6B" : "#CBD5E8";
            String borderWidth = focused ? "2" : "1.5";
            // The regexes rewrite the border color and width declarations inside the current style
            // string; the color pattern matches both #CBD5E8 and #1A3A6B, and the width pattern
            // matches both 1.5 and 2.
            pinField.setStyle(pinField.getStyle()
                    .replaceAll("-fx-border-color: #[0-9A-Fa-f]+;", "-fx-border-color: " + borderColor + ";")
                    .replaceAll("-fx-border-width: [0-9.]+;", "-fx-border-width: " + borderWidth + ";")
            );
        });

        // Pressing Enter in the field submits the same way as the button.
        pinField.setOnAction(e -> handlePinSubmit());

        statusLabel = new Label("");
        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #E74C3C;");
        statusLabel.setWrapText(true);
        // A minimum height keeps room for a line of text even while the label is empty.
        statusLabel.setMinHeight(16);

        actionButton = new Button("Cihaz Bekleniyor");
        // A maximum preferred width lets the button stretch across the section's width.
        actionButton.setPrefWidth(Double.MAX_VALUE);
        actionButton.setPrefHeight(42);
        actionButton.setDisable(true);
        actionButton.setStyle(baseButtonStyle("#95A5A6"));
        actionButton.setOnAction(e -> handlePinSubmit());

        section.getChildren().addAll(pinLabel, pinField, statusLabel, actionButton);
        return section;
    }

    // ── Alt Bilgi ─────────────────────────────────────────────────────────

    private HBox buildFooter() {
        HBox footer = new HBox();
        footer.setAlignment(Pos.CENTER);
        footer.setPadding(new Insets(10, 24, 14, 24));
        footer.setStyle("-fx-background-color: #F8FAFF; -fx-border-color: #E8EEF8; -fx-border-width: 1 0 0 0;");

        Label info = new Label("🔒  Servis yalnızca localhost'ta çalışır");
        info.setStyle("-fx-font-size: 9.5px; -fx-text-fill: #A0AABB;");

        footer.getChildren().add(info);
        return footer;
    }

    // ── Sürücü Bilgi Çubuğu ───────────────────────────────────────────────

    private HBox buildDriverInfoBar() {
        HBox bar = new HBox(6);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6, 24, 6, 24));
        bar.setStyle("-fx-background-color: #FAFBFF; -fx-border-color: #E8EEF8; -fx-border-width: 0 0 1 0;");

        Label icon = new Label("🔌");
        icon.setStyle("-fx-font-size: 10px;");

        // The driver name is concatenated into the text as given.
        Label name = new Label(driverName + " sürücüsü kullanılıyor");
        name.setStyle("-fx-font-size: 10px; -fx-text-fill: #6A7A8E;");

        bar.getChildren().addAll(icon, name);
        return bar;
    }

    private javafx.scene.layout.Pane buildDivider() {
        javafx.scene.layout.Pane d = new javafx.scene.layout.Pane();
        // A one-pixel line between the card status bar and the PIN section.
        d.setPrefHeight(1);
        d.setStyle("-fx-background-color: #E8EEF8;");
        return d;
    }

    // ── PIN Doğrulama ─────────────────────────────────────────────────────

    private void handlePinSubmit() {
        // Submits are ignored unless a card is present and no check is running, which also blocks
        // Enter while VERIFIED.
        if (appState != AppState.CARD_READY && appState != AppState.ERROR) return;

        // The PIN is trimmed first, so "  12 " becomes "12" and is rejected as shorter than 4
        // characters.
        String pin = pinField.getText().trim();
        if (pin.isEmpty()) {
            showStatus("PIN girmediniz.", false);
            shake(pinField);
            return;
        }
        if (pin.length() < 4) {
            showStatus("PIN en az 4 karakter olmalı.", false);
            shake(pinField);
            return;
        }

        // Switching to CHECKING before starting the thread disables the field and button, so a
        // second submit cannot start another check.
        setState(AppState.CHECKING);

        // The card call runs on a new plain thread for each submit, keeping the FX thread free
        // while the card responds.
        new Thread(() -> {
            try {
                String result = httpServer.getEsignHandler().getCertificateInfo(pin.toCharArray());
                Platform.runLater(() -> {
                    // If the card was removed during the check, onCardRemoved has already set
                    // NO_CARD, so this result is discarded.
                    if (appState != AppState.CHECKING) return; // doğrulama sürerken kart çıkarıldı
                    // The result is handled as JSON text, and any quoted "error" inside it marks
                    // the check as failed.
                    if (result.contains("\"error\"")) {
                        String msg = extractJson(result, "error");
                        showStatus(msg, false);
                        setState(AppState.ERROR);
                        shake(pinField);
                    } else {
                        // Doğrulandı — PIN'i handler'a kaydet
                        try {
                            // A fresh char array is built from the same PIN string for the handler
                            // to keep.
                            httpServer.getEsignHandler().setVerifiedPin(pin.toCharArray());
                        } catch (Exception e) {
                            showStatus("PIN kaydedilemedi: " + e.getMessage(), false);
                            setState(AppState.ERROR);
                            return;
                        }
                        setState(AppState.VERIFIED);
                    }
                });
            } catch (Exception e) {
                // Exceptions from the card call are reported the same way, behind the same
                // CHECKING guard.
                Platform.runLater(() -> {
                    if (appState != AppState.CHECKING) return;
                    showStatus("Hata: " + e.getMessage(), false);
                    setState(AppState.ERROR);
                });
            }
        }).start();
    }

    // ── Yardımcılar ───────────────────────────────────────────────────────

    private String baseButtonStyle(String color) {
        // The text block's %s is filled with the given background color; the other declarations
        // are the same for every state.
        return """
            -fx-background-color: %s;
            -fx-text-fill: white;
            -fx-font-size: 13px;
            -fx-font-weight: bold;
            -fx-background-radius: 8;
            -fx-cursor: hand;
            """.formatted(color);
    }

    private void showStatus(String message, boolean success) {
        statusLabel.setText(message);
        statusLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: " + (success ? "#27AE60" : "#E74C3C") + ";");
        // Each new message fades in from transparent to opaque over 200 ms.
        FadeTransition ft = new FadeTransition(Duration.millis(200), statusLabel);
        ft.setFromValue(0); ft.setToValue(1); ft.play();
    }

    private void clearStatus() {
        statusLabel.setText("");
    }

    private void shake(javafx.scene.Node node) {
        TranslateTransition tt = new TranslateTransition(Duration.millis(60), node);
        // Six 60 ms cycles with auto-reverse move the node 8 pixels right and back three times,
        // about 360 ms in all; onFinished resets the offset to 0.
        tt.setByX(8); tt.setCycleCount(6); tt.setAutoReverse(true);
        tt.setOnFinished(e -> node.setTranslateX(0));
        tt.play();
    }

    private void pulseAnimation(Circle dot) {
        // The dot grows to 1.6 times its size and back once, two 300 ms cycles.
        ScaleTransition st = new ScaleTransition(Duration.millis(300), dot);
        st.setFromX(1.0); st.setFromY(1.0);
        st.setToX(1.6);   st.setToY(1.6);
        st.setCycleCount(2); st.setAutoReverse(true);
        st.play();
    }

    private void enableDrag(Region root) {
        // An array holds the offset because lambdas cannot reassign captured locals; with the
        // stage at (1560, 560) and a press at (1600, 580) the offset is (-40, -20), so dragging
        // the cursor to (1500, 500) moves the stage to (1460, 480).
        final double[] offset = new double[2];
        root.setOnMousePressed(e -> {
            offset[0] = stage.getX() - e.getScreenX();
            offset[1] = stage.getY() - e.getScreenY();
        });
        root.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() + offset[0]);
            stage.setY(e.getScreenY() + offset[1]);
        });
    }

    private String extractJson(String json, String field) {
        // Takes the text after "field":" up to the next quote, so {"error":"PIN hatalı"} yields
        // PIN hatalı; if that exact key and colon text are absent, indexing [1] throws and
        // "Bilinmeyen hata." is returned, and a message containing an escaped quote is cut at that
        // quote.
        try { return json.split("\"" + field + "\":\"")[1].split("\"")[0]; }
        catch (Exception e) { return "Bilinmeyen hata."; }
    }
}
