/**
 * A pixel position with a list of properties. getString and getInt return the first entry whose
 * key matches ignoring case, or null or 0 when nothing matches. getInt throws
 * NumberFormatException on non-numeric text.
 */
public final class KeyValueTable
{
  public short pixelX;
  public short pixelY;
  public Property[] entries;
  public final String getString(String key)
  {
    for (int i = 0; (this.entries != null) && (i < this.entries.length); i++)
    {
      if (this.entries[i].key.toLowerCase().equals(key.toLowerCase())){
        return this.entries[i].value;
      }
    }
    return null;
  }
  public final int getInt(String key)
  {
    for (int i = 0; (this.entries != null) && (i < this.entries.length); i++)
    {
      if (this.entries[i].key.toLowerCase().equals(key.toLowerCase())){
        return Integer.parseInt(this.entries[i].value);
      }
    }
    return 0;
  }
}
