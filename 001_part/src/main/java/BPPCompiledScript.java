import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.CompiledScript;

/**
 * Root of the BPP skin helpers: the generator's template variables as fields (see
 * CompiledScript). Also usable in the main window, e.g. for skinDirectory.
 */
public class BPPCompiledScript extends CompiledScript {

	/**
	 * The generator's template variables become this object's fields.
	 */
	public BPPCompiledScript(AlbumBean engine) {
		super(engine);
	}
}
