public final class ByteTriple
{
  public byte first;	
  public byte second;	
  public byte third;	
}
