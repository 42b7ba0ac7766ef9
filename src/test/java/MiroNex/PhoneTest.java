package MiroNex;

import org.junit.After;
import org.junit.Before;

/** a test that starts the game afresh in the headless phone and stops it afterwards */
public abstract class PhoneTest {
	protected Phone phone;

	@Before
	public void start() throws Exception {
		phone = Phone.start();
	}

	@After
	public void stop() throws Exception {
		// Stops whichever phone the test left, restarted ones included.
		phone.stop();
	}
}
