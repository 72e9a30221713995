import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Midlet on a phone with the newer Siemens file API (com.siemens.mp.io.file): roots are the drive folders. */
public class MidletSiemensNewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void browseOpenEditSaveDropBackup() throws Exception {
		MidletSiemens.browseOpenEditSave(tmp.getRoot(), "a:/", "b:/", "c:/");
	}
}
