package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists named values in one RMS record store. Record 1 is an index: an int count, then for each
 * key a UTF key and the ID of the record holding that key's entries. Each entry there is a UTF
 * name, a type byte and a value, which is UTF for strings and an int otherwise.
 */
public final class VariableStore{
  /** the name of the record store */
  private static final String RECORD_NAME = "bravazo.variables";
  /** singleton instance of the varible store */
  private static VariableStore instance;
  /** a hashtable with a list of all items stored in the store */
  private Hashtable variables;
  private static final byte DATA_TYPE_BYTE = 0;
  private static final byte DATA_TYPE_STRING = 1;
  private static final byte DATA_TYPE_INT = 2;
  private static final byte DATA_TYPE_REF = 3;
  /** the location of the reference record inside the record store */
  private static final byte DATA_TYPE_REFERENCE = 4;
  
  /**
   * Loads the index into memory. Every later lookup by key uses only this map, not record 1.
   */
  private VariableStore() throws LookupException {
    RecordStore store = null;
    variables = new Hashtable();
    try {
      // open the record store
      store = RecordStore.openRecordStore(RECORD_NAME,true);
      // read the index of the variable records
      byte[] buffer = store.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      int count = dis.readInt();
      for(int i=0;i < count;i ++) {
        String name = dis.readUTF();
        int index = dis.readInt();
        variables.put(name,new Integer(index));
      }
      dis.close();
    }catch (InvalidRecordIDException iride){
      // create the record
      try {
        // Four zero bytes read back as a count of 0. This becomes record 1 only if the store has
        // never held a record, since RMS numbers records from 1 and never reuses an ID.
        byte[] buffer = new byte[4];
        store.addRecord(buffer,0,buffer.length);
        store.closeRecordStore();
      }catch(RecordStoreException ex) {
        throw new LookupException(4);
      }
    }catch(RecordStoreException rsex) {
      throw new LookupException(4);
    }catch(IOException ioex) {
      throw new LookupException(5);
    }finally{
      MapStore.closeQuietly(store);
    }
  }
  
  /**
   * Created on the first call. If the constructor throws, instance stays null and the next call
   * tries again.
   */
  public static VariableStore getInstance() throws LookupException {
    if(instance == null)
      instance = new VariableStore();
    return instance;
  }
  
  /**
   * Returns 0 both for a missing key or name and for a read failure, so a stored 0 cannot be told
   * apart from absence. For this type readValue returns the entry's type byte itself.
   */
  public final byte getByte(String key, String name){
    Integer temp = (Integer)variables.get(key);
    if(temp == null)
      return 0;
    try{
      return ((Byte)readValue(temp.intValue(),name,DATA_TYPE_BYTE)).byteValue();
    }
    catch(Exception ex){
    }
    return 0;
  }
  
  /**
   * Returns "" when the key is unknown or reading fails. Returns null when the record exists but
   * has no string entry with this name, because readValue then yields null and the cast passes it
   * through.
   */
  public final String getString(String key, String name) {
    Integer index = (Integer)variables.get(key);
    if(index == null)
      return "";
    try {
      // try to read the value
      return (String)readValue(index.intValue(),name,DATA_TYPE_STRING);
    }catch(Exception ex) {
    }
    return "";
  }
  
  public final int getInt(String key, String name){
    Integer temp = (Integer)variables.get(key);
    if(temp == null)
      return 0;
    try {
      return ((Integer)readValue(temp.intValue(),name,DATA_TYPE_INT)).intValue();
    }
    catch(Exception ex){}
    return 0;
  }
  
  /**
   * The flags live in a separate record, one byte each, referenced by the entry, and any nonzero
   * byte reads as true. Returns null when the key, the entry or the referenced record is missing.
   */
  public final boolean[] getBooleanArray(String key, String name){
    byte[] temp = readRecordBytes(key,name);
    if(temp != null) {
      boolean[] array = new boolean[temp.length];
      for(int i=0;i < temp.length;i ++)
        array[i] = temp[i] != 0;
      return array;
    }
    return null;
  }
      
  /**
   * A key groups several names in one record. A new key gets a new record with one entry, and the
   * index is rewritten. An existing key has its record rewritten under the same ID, so the index
   * stays unchanged even when the name is new to that record.
   */
  public final void setString(String key, String name, String value) throws LookupException{
    Integer temp = (Integer)variables.get(key);
    // Create a new entry if no entry was found
    if(temp == null) {
      try {
        // store the name-value pair in its own record
        int index = appendRecord(name,DATA_TYPE_STRING,value);
        // update our records
        temp = new Integer(index);
        variables.put(key,temp);
        save();
      }catch(Exception ex) {
        throw new LookupException(4);
      }
    }
    else {
      // try to write the value
      try {
        writeValue(temp.intValue(),name,DATA_TYPE_STRING,value);
      }catch(Exception ex) {
        throw new LookupException(4);
      }
    }
  }
  
  public final void setInt(String key, String name, int value) throws LookupException{
    Integer temp = (Integer)variables.get(key);
    
    // Create a new entry if no entry was found
    if(temp == null) {
      try {
        // store the name-value pair in its own record
        int index = appendRecord(name,DATA_TYPE_INT,new Integer(value));
        // update our records
        temp = new Integer(index);
        variables.put(key,temp);
        save();
      }catch(Exception ex) {
        throw new LookupException(4);
      }
    }
    else {
      // try to write the value
      try {
        writeValue(temp.intValue(),name,DATA_TYPE_INT,new Integer(value));
      }catch(Exception ex) {
        throw new LookupException(4);
      }
    }
  }
  
  /**
   * The flags are first written to a record of their own, and the entry under name then stores
   * that record's ID. Replacing an existing reference entry deletes the previously referenced
   * record inside writeValue.
   */
  public final void setBooleanArray(String key, String name, boolean[] value) throws LookupException{
    // compress the boolean values into a buffer
    byte[] buffer = new byte[value.length];
    for(int i=0;i < value.length;i ++)
      buffer[i] = value[i] ? (byte) 1 : (byte) 0;

    // store the value in its own record
    RecordStore store = null;
    
    Integer temp = (Integer)variables.get(key);
    int reference = 0;
    
    try {
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      reference = store.addRecord(buffer,0,buffer.length);
    }catch(RecordStoreException rsex) {
      throw new LookupException(4);
    }finally {
      MapStore.closeQuietly(store);
    }

    if(temp == null) {
      try {
        // store the name-value pair in its own record
        int index = appendRecord(name,DATA_TYPE_REFERENCE,new Integer(reference));
        // update our records
        temp = new Integer(index);
        variables.put(key,temp);
        save();
      }catch(Exception ex) {
        throw new LookupException(4);
      }
    }
    else {
      // try to write the value
      try {
        writeValue(temp.intValue(),name,DATA_TYPE_REFERENCE,new Integer(reference));
      }catch(Exception ex) {
        throw new LookupException(4);
      }
    }
  }
  
  /**
   * Drops the named entry and any record it references. An unknown key is ignored. When the key's
   * record ends up empty, that record and the key are removed and the index saved.
   */
  public final void remove(String key, String name) throws LookupException {
    RecordStore store = null;
    // locate the entry
    Integer temp = (Integer)variables.get(key);
    if(temp == null)
      return;
    try {
      // open the record store
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      // get the variable record
      byte[] buffer = store.getRecord(temp.intValue());
      // init buffer streams
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // copy all values except the one which is removed
      int index = VariableStore.copyRecordsExcept(dis,dos,name);
      // delete record if any
      if(index > 0)
        store.deleteRecord(index);
      // get the bytes
      dos.flush();
      buffer = baos.toByteArray();
      dos.close();
      if(buffer.length == 0) {
        store.deleteRecord(temp.intValue());
        variables.remove(key);
        save();
      } 
      else {
        // we have records left in the store 
        // save the record to the store
        store.setRecord(temp.intValue(),buffer,0,buffer.length);
      }
    }catch(Exception ex) {
      throw new LookupException(4);
    }finally{
      MapStore.closeQuietly(store);
    }
  }
  
  /**
   * Rewrites record 1 from the map. Hashtable order is arbitrary; the constructor accepts pairs in
   * any order.
   */
  private void save() throws IOException, RecordStoreException {
    RecordStore store = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // iterate the values and save them
    byte[] buffer;
    Enumeration keys;
    String key;
    int value;
    
    keys = variables.keys();
    // write a header to the record
    dos.writeInt(variables.size());
    // write the entries
    while(keys.hasMoreElements()){
      key = (String)keys.nextElement();
      value = ((Integer)variables.get(key)).intValue();
      // write the name and its record index
      dos.writeUTF(key);
      dos.writeInt(value);
    }
    // flush the save buffer
    dos.flush();
    buffer = baos.toByteArray();
    dos.close();
    try{
      // open the record store
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      // save the record to the store
      store.setRecord(1,buffer,0,buffer.length);
    }finally{
      MapStore.closeQuietly(store);
    }
  }
  
  /**
   * Reads the record into memory and closes the store before parsing. Scans entries until the name
   * matches, and end of data ends the scan silently, so a missing name returns null. A matching
   * name whose stored type differs from type also yields null.
   */
  private static Object readValue(int index, String name, byte type) throws IOException, RecordStoreException {
    RecordStore store = null;
    Object object = null;
    byte[] buffer;
    boolean found = false;
    DataInputStream dis;
    String n;
    byte c;
    try{
      // open the record store
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      // get the variable record
      buffer = store.getRecord(index);
      dis = new DataInputStream(new ByteArrayInputStream(buffer));
    }finally{
      MapStore.closeQuietly(store);
    }
    try {
      while(!found ) {
        n = dis.readUTF();
        c = dis.readByte();
        if(n.equals(name)) {
          found = true;
          switch(type) {
            case DATA_TYPE_BYTE:
              object = new Byte(c);
              break;
            case DATA_TYPE_STRING:
              if(c == VariableStore.DATA_TYPE_STRING)
                object = dis.readUTF();
              break;
            case DATA_TYPE_INT:
              if(c == VariableStore.DATA_TYPE_INT)
                object = new Integer(dis.readInt());
              break;
            case DATA_TYPE_REFERENCE:
              if(c == VariableStore.DATA_TYPE_REFERENCE)
                object = new Integer(dis.readInt());
              break;
            case DATA_TYPE_REF:
              if(c == VariableStore.DATA_TYPE_REF)
                object = new Integer(dis.readInt());
              break;
          }
        }
        else {
          // Skip the value of a non-matching entry so the next read starts at the next name.
          switch(c) {
            case DATA_TYPE_STRING:
              dis.readUTF();
              break;
            case DATA_TYPE_REF:
            case DATA_TYPE_INT:
            case DATA_TYPE_REFERENCE:
              dis.readInt();
          }
        }
      }
    }catch(IOException ioex) {}
    
    dis.close();
    
    return object;
  }
    
  /**
   * Copies every entry whose name differs from except, keeping their order, and drops all entries
   * that share that name. Returns the reference of the last dropped entry of type DATA_TYPE_REF or
   * DATA_TYPE_REFERENCE, or 0 if none. Only end of data before a name ends the loop; truncation
   * inside an entry throws EOFException.
   */
  private static int copyRecordsExcept(DataInputStream dis, DataOutputStream dos, String except) throws IOException {
    // copy all values except the one with the given name and
    // return the record referenced by the skipped value
    boolean more = true;
    String name;
    byte b;
    int index =  -1;
    int skip = 0;
    String value = null;

    while(more) {
      try {
        name = dis.readUTF();
      }catch(EOFException eof) {
        break;
      }
      b = dis.readByte();
      if(b == VariableStore.DATA_TYPE_STRING)
        value = dis.readUTF();
      else
        index = dis.readInt();
      if(!name.equals(except)) {
        // write the name to the store
        dos.writeUTF(name);
        dos.writeByte(b);
        if(b == VariableStore.DATA_TYPE_STRING) 
          dos.writeUTF(value);
        else 
          dos.writeInt(index);
      }
      else if(b == DATA_TYPE_REF || b == DATA_TYPE_REFERENCE)
        skip = index;
    }
    return skip;
  }  
  
  /**
   * Writes a single-entry record and returns its new record ID. Any non-string value must be
   * passed as an Integer.
   */
  private static int appendRecord(String name, byte type, Object value) throws IOException, RecordStoreException {
    RecordStore store = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // store the name-value pair in its own record
    dos.writeUTF(name);
    dos.writeByte(type);
    if(type == VariableStore.DATA_TYPE_STRING)
      dos.writeUTF((String)value);
    else 
      dos.writeInt(((Integer)value).intValue());
    // save the buffer to the record
    dos.flush();
    byte[] buffer = baos.toByteArray();
    dos.close();
    try {
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      return store.addRecord(buffer,0,buffer.length);
    }finally {
      MapStore.closeQuietly(store);
    }
  }
  
  /**
   * Rebuilds the record at index with the named entry moved to the end, holding the new value. The
   * record keeps its ID, so the index needs no save.
   */
  private void writeValue(int index, String name, byte type, Object value) throws IOException, RecordStoreException {
    RecordStore store = null;

    try {
      // open the record store
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      // get the variable record
      byte[] buffer = store.getRecord(index);
      // init buffer streams
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      // copy all values except the one which is replaced
      int i = VariableStore.copyRecordsExcept(dis,dos,name);
      // delete record if any
      if(i > 0)
        store.deleteRecord(i);

      // store the name-value pair in its own record
      dos.writeUTF(name);
      dos.writeByte(type);
      if(type == VariableStore.DATA_TYPE_STRING)
        dos.writeUTF((String)value);
      else 
        dos.writeInt(((Integer)value).intValue());

      // save the buffer to the record store
      dos.flush();
      buffer = baos.toByteArray();
      dos.close();
      store.setRecord(index,buffer,0,buffer.length);
    }finally {
      MapStore.closeQuietly(store);
    }
  }

  /**
   * Follows the reference entry to its target record and returns that record's raw bytes. Any
   * failure, including a missing entry, gives null.
   */
  private byte[] readRecordBytes(String key, String name) {
    Integer temp = (Integer)variables.get(key);
    RecordStore store = null;
    if(temp == null)
      return null;
    try {
      temp = (Integer)readValue(temp.intValue(),name,VariableStore.DATA_TYPE_REFERENCE);
      // open the record store
      store = RecordStore.openRecordStore(RECORD_NAME,false);
      // read the record
      byte[] buffer = store.getRecord(temp.intValue());
      store.closeRecordStore();
      return buffer;
    }catch(Exception ex) {
      return null;
    }finally {
      MapStore.closeQuietly(store);
    }
  }
}
