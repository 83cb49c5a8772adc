package app.carrier;

public final class ResourceIds {
	// Android resource id
	public static final int resourceId;

	static {
		// Assigned in a static block, so this is not a compile-time constant and callers read it
		// at run time.
		resourceId = 2131493084;
	}
}
