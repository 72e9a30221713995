import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Midlet on a phone with only com.siemens.mp.io.File: its roots are always a:/ and b:/, whatever drive folders exist. */
public class MidletSiemensOldTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browseOpenEditSaveDropBackup() throws Exception {
		MidletSiemens.browseOpenEditSave(tmp.getRoot(), "a:/", "b:/");
	}
}
