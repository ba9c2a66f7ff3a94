// Host-side launcher, not part of the game: opens MicroEmulator's phone window at ten frames a
// second, the pace at which the game reads a frame as a tenth of a second.
import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

public class PhoneWindow {
	public static void main(String[] args) {
		EventDispatcher.maxFps = 10;
		Main.main(args);
	}
}
