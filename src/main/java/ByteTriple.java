/**
 * Three signed bytes per cell, filled in order by DataFile.readBlocks.
 */
public final class ByteTriple
{
  public byte col;	
  public byte row;	
  public byte blockType;	
}
