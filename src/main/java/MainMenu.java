/**
 * The menu a scene script opens (command 40): continue, music on/off, help. It returns when closed;
 * GameScreen.openMenu then applies the music switch.
 */
public class MainMenu {

    public static void show() {
        while (true) {
            // Rebuilt on every pass, so the middle entry always names the switch as it stands
            // after the last toggle.
            String[] items = {"Tiếp tục", GeometryUtil.musicOn ? "Tắt nhạc" : "Mở nhạc", "Trợ giúp"};
            int sel = GameUi.showChoice("Menu", items, true);
            if (sel == 1) {
                GeometryUtil.musicOn = !GeometryUtil.musicOn;
            } else if (sel == 2) {
                GameUi.showInfo("Trợ giúp", MainCanvas.helpText);
            } else {
                return;
            }
        }
    }
}
