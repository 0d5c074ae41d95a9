/**
 * One key with a type code, its value stored as text by DataFile.readValue.
 */
public final class Property {
	public byte type;
	public String key;
	public String value;
}
