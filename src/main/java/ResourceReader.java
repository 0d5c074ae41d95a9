/*
 * Holds a whole resource as a byte array and reads it through a shared position, big-endian.
 * Besides bytes and shorts, it can split the data into UTF-16LE lines, turn it into an Image, or
 * read short or int tables through a directory of 5-byte entries at the start of the data.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader{
  /**
   * data and position are package-visible because SpriteSheet wraps a section in its own stream at
   * the current position.
   */
  byte[] data;
  private short tableOffset; 
  private short tableCount ; 
  private int dataLength; 
  int position;
  public ResourceReader()
  {
    this.position = 0;
    this.dataLength = 0;
  }
  /**
   * Adds a leading slash so the name is looked up from the classpath root, then reads 256-byte
   * chunks. dataLength holds each chunk size during the loop and the total afterwards. A failure
   * before the array is built prints a message and leaves data null.
   */
  public ResourceReader(String resName){
	byte offset = 0;
	String fileName = null;
    try{
      if (!resName.startsWith("/")){fileName = "/" + resName;
      }else{fileName = resName;}
      InputStream inputStream = getClass().getResourceAsStream(fileName);  
      ByteArrayOutputStream byteBuf = new ByteArrayOutputStream(256);     
      byte[] buffer = new byte[256];
      while ((this.dataLength = inputStream.read(buffer)) != -1)
      {
        byteBuf.write(buffer, offset, this.dataLength);    
      }
      this.data = byteBuf.toByteArray();
      inputStream.close();
      byteBuf.close();
      this.dataLength = this.data.length;       
      this.position = 0;                          
    }catch (Exception e){
      System.out.println("读取文件："+ fileName + "出错");
    }
  }
  //**************************************************************************
  public final void clear(){
    this.data = null;
    this.dataLength = 0;
    this.position = 0;
  }
  //**************************************************************************
  public final byte readByte(){
    // Reading past the end throws ArrayIndexOutOfBoundsException.
    return this.data[(this.position++)];
  }
  public final short readShort(){
    // Bytes 0x01 then 0x2C give 300.
    return (short)(((this.data[this.position++] & 0xFF) << 8) + (this.data[this.position++] & 0xFF));
  }
  public final void skip(int count){
    // Reaching or passing the end wraps to 0; with 10 bytes, position 8 and skip(2) gives 0.
    this.position += count;
    if (this.position >= this.dataLength){this.position = 0;}
  }
  // 按行读取 UTF-16LE 文本，跳过开头2字节，以 \r\n 分行
  public final String[] readStrings(){
	  short index = 0;
	  int arrayLength = this.data.length;
	  int lastIndex = arrayLength - 2;
	  // The first pass counts CR LF pairs, 13 then 10 at even offsets two apart, to size the
	  // array.
	  for (int i = lastIndex; i >= 0; i -= 2){
		if ((this.data[i] == 10) && (this.data[(i - 2)] == 13)){
        	index = (short)(index + 1);
      	}
	  }
    String[] lines = new String[index + 1];
    StringBuffer strBuffer = new StringBuffer("");
    index = 0;
    // Each 13,0 pair ends a line and skips four bytes, the CR and LF code units. Example: after
    // the prefix, bytes A,0,13,0,10,0,B,0 give the lines A and B.
    for (int j = 2; j < arrayLength; ){
      if ((this.data[j] == 13) && (this.data[(j + 1)] == 0)){
        lines[index] = strBuffer.toString();
        index =(short) (index + 1);
        strBuffer = new StringBuffer("");
        j += 4;                                    
      }else{
    	char lowByte= (char)(this.data[j]&0xFF);
    	char highByte= (char)(this.data[(j+1)] & 0xFF);
        strBuffer.append((char)(lowByte + (highByte << 8)));
        j += 2;
      }
    }
    lines[index] = strBuffer.toString();
    return lines;
  }
  /**
   * Adds 5 to every eighth byte (offsets 7, 15, 23 and so on), copies all bytes after a 16-byte
   * slot, fills that slot from pngHeader and passes the result to Image.createImage. data is
   * changed and then replaced, so this should run once per loaded resource; a failed decode
   * returns null.
   */
  public final Image toImage(){
	short headerLength = 16;
	Image image = null;
    this.dataLength = this.data.length;  
    this.position = 0;
    for (int i = 7; i < this.dataLength; i += 8){
      // The byte cast wraps, so a stored 253 plus 5 becomes 2.
      this.data[i] = (byte)(this.data[i] + 5);
    }
    this.dataLength = headerLength + this.data.length;           
    byte[] byteBuffer = new byte[this.dataLength]; 		         
    for (int j = headerLength; j < this.dataLength; j++)
    { 
      byteBuffer[j] = this.readByte();  
    }
    byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 
                                  26, 10, 0, 0, 0, 13, 73, 72, 
                                  68, 82};  
    for (int k = 0; k < headerLength; k++)  
    { 			
      byteBuffer[k] = pngHeader[k];  
    }
    this.data = null;
    this.data = byteBuffer;
    pngHeader = null;
    byteBuffer = null;
    try{    byteBuffer = this.data;
    	    image = Image.createImage(byteBuffer, 0, this.dataLength);
      	    byteBuffer = null;
    }catch (Exception e){}
    return image;
  }
  public final short[] readShortTable(byte index){
    // The directory entry sits at index * 5: one ignored byte, a short offset and a short count,
    // with the values at that offset. Example: index 2 reads the entry from bytes 10 to 14.
    this.position = (index * 5);
    this.readByte();
    this.tableOffset = readShort();
    this.tableCount = readShort();
    short[] shortArray = new short[this.tableCount];
    this.position = this.tableOffset;
    for (short i = 0; i < this.tableCount; i = (short)(i + 1)){
      shortArray[i] = readShort();
    }
    return shortArray;
  }
  /**
   * Uses the same directory as readShortTable, but each value is four big-endian bytes.
   */
  public final int[] readIntTable(byte index){
    this.position = (index * 5);
    this.readByte();
    this.tableOffset = readShort();
    this.tableCount = readShort();      
    int[] intArray = new int[this.tableCount];
    this.position = this.tableOffset;
    for (short i = 0; i < this.tableCount; i = (short)(i + 1)){
      intArray[i]= ((this.data[(this.position++)] & 0xFF) << 24) + ((this.data[(this.position++)] & 0xFF) << 16) + ((this.data[(this.position++)] & 0xFF) << 8) + (this.data[(this.position++)] & 0xFF);
    }
    return intArray;
  }
}
