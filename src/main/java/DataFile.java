/*
 * Loads a binary resource into memory once and decodes its sections, each found by scanning for a
 * 0xFF byte followed by a section id byte. setPath must come first. Each read method then loads
 * the bytes on first use, finds its own section from the start of the buffer, and parses it
 * big-endian with DataInputStream into the public fields. The read methods do not depend on each
 * other, so they can run in any order, and a missing section leaves its fields untouched. Each
 * returns false when no path is set or an IOException occurs, and true when parsing finishes or
 * the section is absent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataFile
{
  /**
   * Read from section 1 as two signed shorts.
   */
  public short width,height;
  /**
   * Tile sizes come from section 1 as signed bytes, so stored values above 127 read as negative.
   */
  public byte tileWidth;
  public byte tileHeight;
  /**
   * Comes from section 2 and keeps its previous value when the stored count is zero, as do frames,
   * groups and palette.
   */
  public ImageEntry[]     imageEntries;
  public LinkRecord[][]   links;     
  public KeyValueTable[][] nodes;     
  public Group[]          groups;    
  public ByteTriple[][]   blocks;	
  public SpriteFrame[]    frames;  
  /**
   * Comes from section 7 and, like nodes, blocks and links, is reallocated even for a zero count.
   */
  public Slot[][] 		segments;	
  /**
   * Section 12 bytes, at most 255 because the count is one unsigned byte.
   */
  public byte[] palette;
  /**
   * Passed to Class.getResourceAsStream; while it is null every read method returns false.
   */
  private String path;
  /**
   * The whole resource, cached by the first read method after setPath and shared by all section
   * parsers.
   */
  private byte fileData[];

  public final void setPath(String path)
  {
    this.path = path;
    // Dropping the cache makes the next read method load the new resource instead of parsing the
    // old bytes.
    this.fileData = null;
  }

  /**
   * Reads the whole resource into one array. available() is only a hint, so a zero or negative
   * value falls back to 256-byte chunks until end of stream. A positive value sizes the array
   * exactly, and the loop is needed because read may return fewer bytes than asked; if the stream
   * ends early the tail stays zero. An IOException is printed, and the result is then null or
   * partly filled.
   */
  private byte[] readResource(String path)
  {
    byte[] data = null;
    try
    {
      InputStream inputStream = getClass().getResourceAsStream(path);
      int size = inputStream.available();
      if (size <= 0)
      {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(256);
        byte[] buffer = new byte[256];
        int readCount;
        while ((readCount = inputStream.read(buffer)) != -1)
        {
          outputStream.write(buffer, 0, readCount);
        }
        data = outputStream.toByteArray();
      }
      else
      {
        data = new byte[size];
        int readCount = 0, bytesRead;
        while (readCount < size && (bytesRead = inputStream.read(data, readCount, size - readCount)) != -1)
        {
          readCount += bytesRead;
        }
      }
      inputStream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return data;
  }


  // 查找标记 0xFF + sectionId，返回其第二个字节的位置
  private int findSection(int sectionId)
  {
    // marker is a two-byte sliding window: the first two bytes fill it, then each new byte shifts
    // it left. A byte compared with sectionId is sign-extended, so 0xFF equals -1. Example: data
    // {5, -1, 2} with id 2 fills marker with 5 and -1, then shifts to -1 and 2, and returns 2, so
    // callers start reading at index 3. The first match wins, even one inside another section's
    // payload.
    byte[] marker = new byte[2];
    int count = 0;
    int position = -1;
    for (int i = 0; ((fileData != null) && (i < fileData.length)); i++)
    { 
      byte current = fileData[i];
      if (count <= 1)
      {
        marker[count] = current;
        count = count + 1;
      }
      else
      {
        marker[0] = marker[1];
        marker[1] = current;
      }
      if ((marker[0] == -1) && (marker[1] == sectionId))
      {
        position = i;
        break;
      }
    }
    return position;
  }

  /**
   * Decodes one value by its type code and stores it as text: 1 is an unsigned byte (0 to 255), 2
   * a signed short, 3 an int, 4 a UTF string. Any other code reads no bytes and leaves value as it
   * was, so the next read starts right after the type byte.
   */
  private static void readValue(Property value, DataInputStream reader)
    throws IOException
  {
    switch (value.type)
    {
      case 1: 
        value.value = String.valueOf(reader.readByte() & 0xFF);
        break;
      case 2: 
        value.value = String.valueOf(reader.readShort());
        break;
      case 3: 
        value.value = String.valueOf(reader.readInt());
        break;
      case 4: 
        value.value = String.valueOf(reader.readUTF());
    }
  }
  /**
   * Section 1 holds width and height as shorts, then tileWidth and tileHeight as bytes. Section 12
   * holds an unsigned count and that many palette bytes.
   */
  public final boolean readHeader(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int infoPos = findSection(1);
      int paletteStart = findSection(12);
      DataInputStream dataInputStream = null;
      if (infoPos > -1){
        // The stream starts just past the id byte and runs to the end of the buffer. Section sizes
        // are not stored, so each parser stops only by its own counts.
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, infoPos + 1, fileData.length - 1 - infoPos);
        dataInputStream = new DataInputStream(extraByteStream);
        width = dataInputStream.readShort();
        height = dataInputStream.readShort();
        tileWidth = dataInputStream.readByte();
        tileHeight = dataInputStream.readByte();
        dataInputStream.close();
        extraByteStream.close();
      }
      if (paletteStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, paletteStart + 1, fileData.length - 1 - paletteStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int valueCount = dataInputStream.readByte() & 0xFF;
        if (valueCount > 0){
          palette = new byte[valueCount];
          for (int j = 0; j < valueCount; j++){
            palette[j] = dataInputStream.readByte();
          }
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }
    catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Section 2 holds an unsigned count, then a type byte and a UTF path for each entry.
   */
  public final boolean readImageEntries(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int sectionStart = findSection(2);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int valueCount = dataInputStream.readByte() & 0xFF;
        if (valueCount > 0) {imageEntries = new ImageEntry[valueCount];}
        for (int j = 0; j < valueCount; j++){
          imageEntries[j] = new ImageEntry();
          imageEntries[j].type = dataInputStream.readByte();
          imageEntries[j].path = dataInputStream.readUTF();
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Section 3 holds an unsigned count, then 12 bytes per frame: tileId and imageType bytes, four
   * shorts for srcX, srcY, width and height, then flipX and flipY bytes. Example: a count of 2
   * consumes 1 + 24 bytes.
   */
  public final boolean readFrameRecords(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int sectionStart = findSection(3);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int frameCount = dataInputStream.readByte() & 0xFF;
        if (frameCount > 0){frames = new SpriteFrame[frameCount];}
        for (int i = 0; i < frameCount; i++){
          frames[i] = new SpriteFrame();
          frames[i].tileId = dataInputStream.readByte();
          frames[i].imageType = dataInputStream.readByte();
          frames[i].srcX = dataInputStream.readShort();
          frames[i].srcY = dataInputStream.readShort();
          frames[i].width = dataInputStream.readShort();
          frames[i].height = dataInputStream.readShort();
          frames[i].flipX = dataInputStream.readByte();
          frames[i].flipY = dataInputStream.readByte();
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    } catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Section 4 holds an unsigned group count. Each group starts with one byte that is read but not
   * kept, then an unsigned property count and that many properties, each a UTF key, a type byte
   * and a value. A group with no properties leaves clips unset.
   */
  public final boolean readGroups(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int sectionStart = findSection(4);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int groupCount = dataInputStream.readByte() & 0xFF;
        if (groupCount > 0){groups = new Group[groupCount];}
        for (int i = 0; i < groupCount; i++){
          groups[i] = new Group();
          byte globalAction = dataInputStream.readByte();
          int valueCount = dataInputStream.readByte() & 0xFF;
          if (valueCount > 0){
            groups[i].clips = new Property[valueCount];
            for (int j = 0; j < valueCount; j++){
              groups[i].clips[j] = new Property();
              groups[i].clips[j].key = dataInputStream.readUTF();
              groups[i].clips[j].type = dataInputStream.readByte();
              readValue(groups[i].clips[j], dataInputStream);
            }
          }
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Section 7 holds an unsigned row count, then for each row a signed short cell count and three
   * bytes per Slot: col, row, tile.
   */
  public final boolean readSegments(){
    if (path == null){return false;}
    try{
      if (fileData == null){ fileData = readResource(path);}
      int sectionStart = findSection(0x7);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int layerCount = dataInputStream.readByte() & 0xFF;
        segments = new Slot[layerCount][];
        for (int i = 0; i< layerCount; i++){ 
          int cellCount = dataInputStream.readShort();
          segments[i] = new Slot[cellCount];
          for(int j = 0;j < cellCount;j++){
        	  segments[i][j] = new Slot();
        	  segments[i][j].col = dataInputStream.readByte();
        	  segments[i][j].row = dataInputStream.readByte();
        	  segments[i][j].tile = dataInputStream.readByte();
          }
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Section 8 holds an unsigned row count, then a short table count per row. Each table is pixelX
   * and pixelY shorts, one byte, an unsigned property count and the properties, decoded as in
   * readGroups.
   */
  public final boolean readNodes(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int sectionStart = findSection(0x08);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int cellNum = dataInputStream.readByte() & 0xFF;
        nodes = new KeyValueTable[cellNum][];
        for (int i = 0; i < cellNum; i++){ 
          int partNum = dataInputStream.readShort();
          nodes[i] = new KeyValueTable[partNum];
          for (int j = 0; j < partNum; j++){
            nodes[i][j] = new KeyValueTable();
            nodes[i][j].pixelX = dataInputStream.readShort();
            nodes[i][j].pixelY = dataInputStream.readShort();
            // Consumed only so the property count that follows is read from the right offset.
            dataInputStream.readByte();
            int count = dataInputStream.readByte() & 0xFF;
            if (count > 0) {nodes[i][j].entries = new Property[count];}
            for (int k = 0; k < count; k++) {
              nodes[i][j].entries[k] = new Property();
              nodes[i][j].entries[k].key = dataInputStream.readUTF();
              nodes[i][j].entries[k].type = dataInputStream.readByte();
              readValue(nodes[i][j].entries[k], dataInputStream);
            }
          }
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }

  
  /**
   * Section 9 uses the same layout as section 7, filling col, row and blockType per ByteTriple.
   */
  public final boolean readBlocks(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int sectionStart = findSection(0x09);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int cellNum = dataInputStream.readByte() & 0xFF;
        blocks = new ByteTriple[cellNum][];
        for (int i = 0; i < cellNum; i++){ 
          int partNum = dataInputStream.readShort();
          blocks[i] = new ByteTriple[partNum];
          for (int j = 0; j < partNum; j++){
            blocks[i][j] = new ByteTriple();
            blocks[i][j].col = dataInputStream.readByte();
            blocks[i][j].row = dataInputStream.readByte();
            blocks[i][j].blockType = dataInputStream.readByte();
          }
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Section 11 holds an unsigned row count and a short count per row; each record is nine bytes,
   * four shorts then one byte.
   */
  public final boolean readLinks(){
    if (path == null){return false;}
    try{
      if (fileData == null){fileData = readResource(path);}
      int sectionStart = findSection(0x0B);
      DataInputStream dataInputStream = null;
      if (sectionStart > -1){
        ByteArrayInputStream extraByteStream = new ByteArrayInputStream(fileData, sectionStart + 1, fileData.length - 1 - sectionStart);
        dataInputStream = new DataInputStream(extraByteStream);
        int cellNum = dataInputStream.readByte() & 0xFF;
        links = new LinkRecord[cellNum][];
        for (int i = 0; i < cellNum; i++){ 
          int partNum = dataInputStream.readShort();
          links[i] = new LinkRecord[partNum];
          for (int j = 0; j < partNum; j++){
            links[i][j] = new LinkRecord();
            // 记录内容被读取但不保存
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readShort();
            dataInputStream.readByte();
          }
        }
        dataInputStream.close();
        extraByteStream.close();
      }
    }catch (IOException e){
      e.printStackTrace();
      return false;
    }
    return true;
  }
}
