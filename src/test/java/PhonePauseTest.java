import org.microemu.MIDletBridge;
import org.microemu.DisplayAccess;
import org.junit.Test;

/** The phone pauses and resumes the MIDlet, and a mission comes back on the pause screen. */
public class PhonePauseTest
{
	@Test
	public void resumedMissionWaitsOnThePauseScreen() throws Exception
	{
		Phone.start();
		Phone.newGame();
		Phone.startMission(0);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// On resume the phone shows the MIDlet's screen again.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.setCurrent(display.getCurrent());
		Phone.waitFor(() -> Phone.state() == 22, 20000);
		Phone.pressFor(Phone.LEFT_SOFT, 18);
		int x = Phone.x();
		// Walking moves him only if the mission runs again after leaving the pause screen.
		Phone.walk(Phone.RIGHT, () -> Phone.x() > x);
	}
}
