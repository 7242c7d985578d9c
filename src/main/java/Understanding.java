/*
 * Describes a binary record format as a tree of parser objects, then uses that tree to read bytes
 * from a DataStore into a tree of MapEntry nodes, to build such trees from plain Java values
 * through create, and to write them back out. MapStore nodes hold ordered children and set each
 * child's parent, while the leaf entries hold ints, raw bytes or four-byte identifiers. Each entry
 * keeps the parser that made it, and NodeParser.write uses that parser to write the entry back. A
 * parse that does not match returns false, and the caller rewinds with getPos/setPos before trying
 * something else. The DataStore count serves as the read limit: SectionParser narrows it for its
 * body and then restores it. Parsed trees are looked up by dotted, case-insensitive paths.
 */
import java.util.Enumeration;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class Understanding {
  
  /**
   * Thrown by the create paths when a supplied value cannot be turned into an entry for a parser.
   */
  public static class CreationException extends Exception{
	  
	  public CreationException(String str)
	  {
		  super(str);
	  }
  }
  
  /**
   * Base of every grammar node: parse appends what it reads to the given store and returns false
   * on a mismatch, create builds an entry from a value, and write emits an entry's bytes.
   */
  public static abstract class Parser {
    private String name;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public Parser(String name) {
      this.name = name;
    }

    public abstract boolean parse(DataStore data, MapStore store);
    /**
     * By default a parser cannot build entries, so only subclasses that override this take part in
     * create.
     */
    public MapEntry create(Object o) throws CreationException { throw new CreationException("Creation not defined for this parser."); }
    /**
     * The no-argument form asks for a default entry, which each subclass handles as its null case.
     */
    public MapEntry create() throws CreationException{ return create(null); }
    public abstract boolean write(DataStore data, MapEntry me);
  }
  
  /**
   * Base for parsers whose entries are MapStore nodes; writing walks the children, and creation
   * fills a new MapStore through the addList overloads.
   */
  public static abstract class NodeParser extends Parser{
	  public NodeParser(String name) {
		    super(name);
		  }
	  
	  /**
	   * Writes each child in stored order with the parser recorded on that child, so the tree must
	   * have come from parse or create for every entry to have one.
	   */
	  public boolean write(DataStore data, MapEntry me) {
		  Vector children = ((MapStore)me).getChildren();
		  Enumeration e = children.elements();

		  while(e.hasMoreElements()) {
			  MapEntry lme = (MapEntry)e.nextElement();
			  Parser p = lme.getParser();
			  if(p == null) {
				  if(Reader.debug > 0)
					  System.out.println(lme.getName() + " has null parser ");
				  return false;
			  }
			  // Only the failing child's output is rewound; bytes already written by earlier
			  // children stay in place.
			  int opos = data.getPos();
			  if(!p.write(data, lme)) {
				  data.setPos(opos);
				  return false;
			  }
		  }
		  return true;
	  }
	  
	  /**
	   * Subclasses override this dispatch to accept more value shapes; here only a ready-made
	   * MapEntry[] is taken, and anything else, null included, throws.
	   */
	  protected void addList(MapStore me,Object o) throws CreationException {
		  if(o instanceof MapEntry[])
			  addListDirect(me, (MapEntry[])o);
		  else
			  throw new CreationException("Unknown data type for create '" + (o == null ? null : o.getClass()) + "'.");
	  }
	  
	  /**
	   * Adds the given entries unchanged and rejects any null slot, naming its index in the
	   * message.
	   */
	  protected void addListDirect(MapStore me, MapEntry[] list) throws CreationException {
		  for(int i=0; i < list.length; i++) {
			if(list[i] == null)
				throw new CreationException(getName() + " MapEntry["+i+"] " + list + " Null Entry");
			me.add(list[i]);
		  }
	  }
	  
	  /**
	   * create dispatches through the overridable addList, so the accepted value types depend on
	   * the subclass.
	   */
	  public MapEntry create(Object o) throws CreationException {
		if(Reader.debug >= 10)
			System.out.println("Creating with " + o);
	    MapStore retVal = new MapStore(getName());    
	    retVal.setParser(this);
	    addList(retVal, o);
	    return retVal;
	  }
  }
  
  /**
   * Checks and consumes a record in the same way as RecordParser, but the node it builds is never
   * added to the caller's store, so nothing from it is kept in the tree.
   */
  public static class NullRecordParser extends RecordParser {

	  public NullRecordParser(String name, Parser[] list) {
		super(name, list);
	  }

	  public NullRecordParser(String name, Parser[] list, int length) {
		super(name, list, length);
	  }
	  
	  public boolean parse(DataStore data, MapStore store) {
		    MapStore me = new MapStore(getName());
		    me.setParser(this);
		    int opos = data.getPos();
		    if(!parseChildren(data, me)) {
		      data.setPos(opos);
		      return false;
		    }
		    // A fixed length wins over what the children read: with length 12 and children that
		    // read 10 bytes, the position still ends at opos + 12.
		    if(length != -1) {
		      if(Reader.debug > 0) {
		        if(data.getPos() - opos != length)
		          System.err.println("Error! Length = " + (data.getPos() - opos) + " of " + length);
		      }
		      data.setPos(opos + length);
		    }
		    
		    return true;
		  }
  }

  /**
   * Picks the first alternative that matches; it adds no node of its own, because the matching
   * choice writes straight into the caller's store.
   */
  public static class SwitchParser extends NodeParser {

    private Parser[] choices;

    public SwitchParser(String name, Parser[] choices) {
      super(name);
      this.choices = choices;
    }

    /**
     * Choices are tried in array order and the position is rewound after each failure, so the
     * order decides which alternative wins when more than one could match.
     */
    public boolean parse(DataStore data, MapStore store) {
    	int opos = data.getPos();
		    for(int i = 0; i < choices.length; i++) {
		      if(choices[i].parse(data, store))
		    	  return true;
		      data.setPos(opos);
		    }
		    return false;
    }
    
    /**
     * Entries never name this parser as their own, because the chosen alternative sets itself;
     * writing through it therefore always fails.
     */
    public boolean write(DataStore data, MapEntry store) {
    	if(Reader.debug > 0)
    	      System.err.println("No MapEntry associated with this parser");
	    return false;
      }
    
    /**
     * Returns the entry from the first choice whose create does not throw; if that choice returns
     * null, the loop still stops and the null leads to the exception below.
     */
    public MapEntry create(Object o) throws CreationException {
    	MapEntry me = null;
    	for(int i= 0; i < choices.length; i++) {
    	  try {
    		me=  choices[i].create(o);
    	  }catch (CreationException e) {
  			if(Reader.debug >= 2)
  	    		  System.out.println("Create Error: " + e.getMessage());
  	    	continue;
    	  }
    	  break;
    	}
    	if(me == null)
    		throw new CreationException(getName() + " unable to find a valid choice for " + o + " in " + choices.length + ".");
    	return me;
    }
    
  }

  /**
   * A sequence of child parsers read in order into one named MapStore, with an optional fixed byte
   * length.
   */
  public static class RecordParser extends NodeParser {

    private Parser[] list;
    /**
     * -1 means no fixed length; any other value is the number of bytes the record takes up.
     */
    protected int length = -1;

    public RecordParser(String name, Parser[] list) {
      super(name);
      this.list = list;
    }
    
    public RecordParser(String name, Parser[] list, int length) {
    	super(name);
    	this.list = list;
    	this.length = length;
      }
    
    /**
     * Stops at the first child that fails; entries added by earlier children stay in me, and the
     * caller discards that node.
     */
    protected boolean parseChildren(DataStore data, MapStore me) {
    	for(int i = 0; i < list.length; i++) {
    	      if(!list[i].parse(data, me))
    	        return false;
    	    }
    	return true;
      }

    /**
     * Counts parses of records named "trigger", and is used only for debug output.
     */
    private int count = 0;

    /**
     * The node is added to the store only after every child succeeds, so a failed attempt leaves
     * the caller's store unchanged.
     */
    public boolean parse(DataStore data, MapStore store) {
      if(Reader.debug >= 1 && getName().equals("trigger"))
    	  System.err.println("Trigger " + (count++));
      MapStore me = new MapStore(getName());
      me.setParser(this);
      int opos = data.getPos();
      if(!parseChildren(data, me)) {
        data.setPos(opos);
        return false;
      }
      store.add(me);
      if(length != -1) {
        if(Reader.debug > 0) {
          if(data.getPos() - opos != length)
            System.err.println("Error! Length = " + (data.getPos() - opos) + " of " + length);
        }
        data.setPos(opos + length);
      }
      return true;
    }

    /**
     * Passes value i to child parser i; extra values are ignored, and fewer values than children
     * throw before anything is added.
     */
    protected void addList(MapStore me, Object[] list) throws CreationException {
    	if(list.length < this.list.length) 
    		throw new CreationException(getName() + ": Not enough arguments " + list.length + "<" + this.list.length);
    	for(int i=0; i < this.list.length; i++ ) {
    	if(Reader.debug >= 25)
  			System.out.println(this.list[i].getName() + " with " + list[i]);
	    	me.add(this.list[i].create(list[i]));
    	}
      }
   
    
    
    /**
     * Looks up each child's value under the lower-cased child name; a missing key yields null, and
     * the child then builds its default entry.
     */
    protected void addList(MapStore me, Map map) throws CreationException {
    	for(int i=0; i < this.list.length; i++ ) {
    		Object o = map.get(this.list[i].getName().toLowerCase());
    		if(Reader.debug >= 4)
    			System.out.println("Retrieving " + this.list[i].getName() + "=" + o);
    		MapEntry child = this.list[i].create(o);
    		if(child == null)
    			throw new CreationException("Null MapEntry " + i+" for " + this.list[i].getName());
    		me.add(child);
    	}
    }
    
      protected void addList(MapStore me) throws CreationException {
    	for(int i=0; i < this.list.length; i++ ) 
	    	me.add(this.list[i].create());
      }
    
    /**
     * MapEntry[] must be tested before Object[], because an array of entries is also an Object[]
     * and would otherwise be sent to each child's create.
     */
    protected void addList(MapStore me, Object o) throws CreationException {
    	  if(o instanceof MapEntry[])
    		  addListDirect(me, (MapEntry[])o);
    	  else if(o instanceof Object[])
    		  addList(me, (Object[])o);
    	  else if(o instanceof Map)
    		  addList(me, (Map)o);
    	  else if(o == null)
    		  addList(me);
    	  else
    		  super.addList(me, o);
    	}
  }

  /**
   * A tagged, length-prefixed block: a four-byte id, an int length, then a body parsed within a
   * limit set by that length.
   */
  public static class SectionParser extends Parser {

    private Parser id;
    private Parser len;
    private Parser data;
    
    public SectionParser(String name, Parser data) {
      this(name, null, data);
    }

    /**
     * When eid is null, any id is accepted; otherwise the first four bytes must match it.
     */
    public SectionParser(String name, String eid, Parser data) {
      super(name);
      this.data = data;
      this.id = new IDParser("id", eid);
      this.len = new IntParser("len");
    }

    /**
     * A failed id or length leaves the stream where it was, but once the header parses the section
     * always succeeds, whatever the body does.
     */
    public boolean parse(DataStore data, MapStore store) {
      MapStore me = new MapStore(getName());
      me.setParser(this);
      int opos = data.getPos();
      // The caller's limit is saved here so that it can be restored after the body has been read
      // within a narrower one.
      int rlimit = data.getCount();
      if(!id.parse(data, me)) {
        data.setPos(opos);
        return false;
      }
      if(!len.parse(data, me)) {
        data.setPos(opos);
        return false;
      }

      int len = ((NumericEntry)me.get("len")).intValue();
      
      if(Reader.debug > 4)
        System.out.println("Section " + getName() + " length: " + len);
      // A len past what is left after the 8-byte header, or negative, is clamped to what is left.
      // Example: rlimit 100 and opos 20 give len 72.
      if(len > rlimit - opos - 8 || len < 0) {
        if(Reader.debug > 1)
          System.err.println("Error " + getName() + " len=" + len);
        
        len = rlimit - opos - 8;
      }
      
      // Narrows the readable range to the declared body, so parsers such as RestParser or
      // IndexListParser stop at the section's end.
      data.setCount(data.getPos() + len);
      // The body's result is ignored: the section is kept even if its contents fail to match.
      this.data.parse(data, me);
      // make sure we skip to the end even if data doesn't read it all
      store.add(me);
      // Jumping to the narrowed limit skips any body bytes the data parser did not consume, before
      // the outer limit comes back.
      data.setPos(data.getCount());
      data.setCount(rlimit);
      return true;
    }

	  /**
	   * A non-null value must be an Object[] of id, length and body in that order; null builds the
	   * default for each of the three.
	   */
	  public MapEntry create(Object o) throws CreationException {
	    MapStore me = new MapStore(getName());
	    me.setParser(this);
	    if(o != null) {
	    	Object[] list = (Object[])o;
	    	me.add(this.id.create(list[0]));
	    	me.add(this.len.create(list[1]));
	    	me.add(this.data.create(list[2]));
	    }else {
	    	me.add(this.id.create());
	    	me.add(this.len.create());
	    	me.add(this.data.create());
		 }
	    return me;
	  }
    
    
    
	/**
	 * Writes the header with the stored length, writes the body, then goes back and rewrites the
	 * length as the number of body bytes actually written.
	 */
	public boolean write(DataStore data, MapEntry me) {
		MapStore ms = (MapStore)me;
		int opos = data.getPos();
		MapEntry temp = ms.get(id.getName());
		if(!id.write(data, temp)){
			data.setPos(opos);
			return false;
		}
		// The length field's position is kept so that it can be patched once the body size is
		// known.
		int len_pos = data.getPos();
		NumericEntry len_ref = (NumericEntry)ms.get(len.getName());
		len.write(data, len_ref);
		int dpos = data.getPos();
		// The body entry is taken as the third child by position, not by name, so the child order
		// id, len, body must hold.
		temp = (MapEntry)ms.getChildren().elementAt(2);
		if(!this.data.write(data, temp)){
			data.setPos(opos);
			return false;
		}
		// For example, a body starting at offset 108 and ending at 140 sets len to 32 before the
		// rewrite.
		int lpos = data.getPos();
		int retVal = lpos - dpos;
		len_ref.setInt(retVal);
		// The length is rewritten in place, and the position then returns to the end of the body
		// so that later writes follow the section.
		data.setPos(len_pos);
		len.write(data, len_ref);
		data.setPos(lpos);
		if(Reader.debug > 5)
		      System.out.println("Section "+ getName()+ " Length: " + retVal + " Offset: " + lpos);
		return true;
	}
  }

  /**
   * Repeats one element parser for as long as it matches, collecting the results under one node.
   */
  public static class ListParser extends NodeParser {

    private Parser element;

    public ListParser(String name, Parser element) {
      super(name);
      this.element = element;
    }

    /**
     * Always succeeds, even with zero elements, and the node is added to the store before any
     * element is read.
     */
    public boolean parse(DataStore data, MapStore store) {
      MapStore me = new MapStore(getName());
      store.add(me);
      me.setParser(this);
      while(true) {
        int opos = data.getPos();
        if(!element.parse(data, me)) {
          data.setPos(opos);
          break;
        }
      }
      return true;
    }
    
    
    
  }

  /**
   * Repeats an element, wrapping each occurrence in its own store named by its index, up to an
   * optional count.
   */
  public static class IndexListParser extends NodeParser {

    private Parser element;
    private int count = -1;

    public IndexListParser(String name, Parser element) {
      super(name);
      this.element = element;
    }

    public IndexListParser(String name, Parser element, int count) {
      super(name);
      this.element = element;
      this.count = count;
    }

    /**
     * Each element gets a fresh store from getStore, so subclasses decide how the entries are
     * named.
     */
    public boolean parse(DataStore data, MapStore store) {
      MapStore me = new MapStore(getName());
      store.add(me);
      me.setParser(this);
      int i = 0;
      // Stops at the count when one is set (-1 means none), at the current read limit, or at the
      // first element that does not match.
      while((count == -1 || i < count) && data.getPos() < data.getCount()) {
        int opos = data.getPos();
        MapStore se = getStore(i);
        se.setParser(this);
        if(!element.parse(data, se)) {
          data.setPos(opos);
          break;
        }
        me.add(se);
        i++;
      }
      // Reports success only if at least one element was read; the list node has already been
      // added to the store in either case.
      return i > 0;
    }

    
    
    /**
     * Wraps each given entry in an indexed store, uses the element's default for null slots, then
     * pads with defaults up to count; for example, count 4 and two entries give indexes 0 and 1
     * from the list and 2 and 3 as defaults.
     */
    protected void addListDirect(MapStore me, MapEntry[] list) throws CreationException {
    	if(count != -1 && list.length > count)
    		throw new CreationException("Object list length exceeds count (" + list.length + ">" + count + ")");
    	int i=0;
        for(; i < list.length; i++) {
        	MapStore se = getStore(i);
            se.setParser(this);
            if(list[i] != null)
            	se.add(list[i]);
            else
            	se.add(this.element.create());
            me.add(se);
          }
        if(count != -1) {
        	for(;i < count; i++) {
            	MapStore se = getStore(i);
                se.setParser(this);
                se.add(this.element.create());
                me.add(se);
              }
		}
	}
    
    /**
     * Works like addListDirect, but each value goes through the element parser's create; more
     * values than count throw before anything is added.
     */
    protected void addList(MapStore me, Object[] list) throws CreationException {
    	if(count != -1 && list.length > count)
    		throw new CreationException("Object list length exceeds count (" + list.length + ">" + count + ")");
    	int i=0;
        for(; i < list.length; i++) {
        	MapStore se = getStore(i);
            se.setParser(this);
            se.add(this.element.create(list[i]));
            me.add(se);
          }
        if(count != -1) {
        	for(;i < count; i++) {
            	MapStore se = getStore(i);
                se.setParser(this);
                se.add(this.element.create());
                me.add(se);
              }
		}
	}
    
    
    /**
     * A Map or null falls through to NodeParser.addList and throws, so creating this list needs an
     * array.
     */
    protected void addList(MapStore me, Object o) throws CreationException {
	  if(o instanceof MapEntry[])
		  addListDirect(me, (MapEntry[])o);
	  else if(o instanceof Object[])
		  addList(me, (Object[])o);
	  else
		  super.addList(me, o);
  }

	/**
	 * The factory used for every element wrapper; it is overridden to change how elements are
	 * named.
	 */
	protected MapStore getStore(int i)
	{
		return new IndexMapStore(i);
	}
  }

  /**
   * Like IndexListParser, but each element is named by looking its index up in a LookupList.
   */
  public static class LookupListParser extends IndexListParser {

    private LookupList ll;

    public LookupListParser(String name, Parser element, LookupList ll) {
      super(name, element);
      this.ll = ll;
    }

    public LookupListParser(String name, Parser element, int count, LookupList ll) {
      super(name, element, count);
      this.ll = ll;
    }
    
    protected MapStore getStore(int i)
	{
		return new LookupMapStore(i, this.ll);
	}


  }

  /**
   * Reads a run of bytes that is either of fixed length, sized by a numeric sibling already parsed
   * into the same store, or required to equal a constant.
   */
  public static class ElementParser extends Parser {

    private int length;
    private byte[] value = null;
    /**
     * The name of an earlier NumericEntry in the same store; that field must be parsed before this
     * one for the lookup to find it.
     */
    private String lenref = null;

    public ElementParser(String name, int length) {
      super(name);
      this.length = length;
    }

    public ElementParser(String name, String linkref) {
      super(name);
      this.lenref = linkref;
    }

    public ElementParser(String name, byte[] value) {
      super(name);
      this.length = value.length;
      this.value = value;
    }

    /**
     * In the referenced-length mode the length field is overwritten on each parse, so a later
     * create(null) uses the last length parsed, or 0 before any parse.
     */
    public boolean parse(DataStore data, MapStore store) {
      if(lenref != null) {
        // The referenced value is clamped to the bytes left before the limit: a stored 50 with 30
        // bytes remaining reads 30, and so does any negative value.
        length = ((NumericEntry)store.get(lenref)).intValue();
        int remaining = data.getCount() - data.getPos();
        if(length < 0 || length > remaining) {
          if(Reader.debug > 5)
            System.err.println("Length overridden " + length + " is now " + remaining);
          length = remaining;
        }
      }
      byte[] bytes = new byte[length];
      try {
        data.read(bytes);
      } catch(Exception e) {
        e.printStackTrace();
        return false;
      }
      // With a constant value, every byte read must match it, or the element fails and the caller
      // rewinds.
      if(value != null) {
        int i;
        for(i = 0; i < bytes.length; i++) {
          if(bytes[i] != value[i])
            break;
        }
        if(i < bytes.length)
          return false;
      }
      MapEntry me = getEntry(bytes);
      store.add(me);
      me.setParser(this);
      return true;
    }
    
    /**
     * The hook that decides which entry type holds the bytes; the subclasses override it to return
     * string entries.
     */
    protected MapEntry getEntry(byte[] data) { return new VoidEntry(getName(), data); }
    
    /**
     * null gives a zero-filled entry of the fixed length, a byte[] is used as given, and any other
     * type throws.
     */
    public MapEntry create(Object o) throws CreationException {
    	if(o ==  null) {
  	      if(value == null) {
  	        if(length != -1) {
  	          MapEntry me = getEntry(new byte[length]);
  	          me.setParser(this);
  	          return me;
  	        }else 
  	        	throw new CreationException("Unable to create VoidElements of variable length.");
  	      }else
  	    	  throw new CreationException("Unable to create VoidElement without data.");
  	    }else if(o instanceof byte[]) {
  	    	MapEntry me = getEntry((byte[])o);
  	    	me.setParser(this);
  	    	return me;
  	    }else
  	    	throw new CreationException("Unable to create VoidElements from " + o.getClass() + ".");
	  }
    
    /**
     * Writes the stored bytes exactly as they are, with no check against this parser's length or
     * constant.
     */
    public boolean write(DataStore data, MapEntry me)
	{
	      VoidEntry ve = (VoidEntry)me;
	      if(ve == null)
	        return false;
	      data.write(ve.getData());
	      return true;
		}
  }
  
  /**
   * Reads bytes as an ElementParser does, but wraps them in an entry whose text form applies the
   * reverse-and-invert transform.
   */
  public static class STProtectedStringParser extends ElementParser {

	    public STProtectedStringParser(String name, int length) {
	      super(name, length);
	    }

	    public STProtectedStringParser(String name, String linkref) {
	      super(name, linkref);
	    }
	    
	    protected MapEntry getEntry(byte[] data) { return new STProtectedStringEntry(getName(), data); }
	  }

  /**
   * Reads bytes as an ElementParser does, but shows them as text with one char per byte.
   */
  public static class StringParser extends ElementParser {

    public StringParser(String name, int length) {
      super(name, length);
    }

    public StringParser(String name, String linkref) {
      super(name, linkref);
    }
    
    protected MapEntry getEntry(byte[] data) { return new StringEntry(getName(), data); }
  }
  
  /**
   * Takes every remaining byte up to the current read limit, which inside a section is the
   * section's end.
   */
  public static class RestParser extends ElementParser {

	    public RestParser(String name) {
	      super(name, -1);
	    }
	    
	    /**
	     * Always succeeds; with nothing left it stores an empty byte array, and a read error is
	     * only printed.
	     */
	    public boolean parse(DataStore data, MapStore store) {
	      int remaining = data.getCount() - data.getPos();
	      byte[] bytes = new byte[remaining];
	      try {
	        data.read(bytes);
	      } catch(Exception e) {
	        e.printStackTrace();
	      }
	      MapEntry me = new VoidEntry(getName(), bytes);
	      store.add(me);
	      me.setParser(this);
	      return true;
	    }
	  }

  /**
   * Two-way mapping between numeric codes and display text, used by numeric entries and
   * lookup-named lists.
   */
  public static abstract class LookupList {

    public abstract String lookup(int value);
    public abstract int getValue(String text);
  }

  public static class TableLookupList extends LookupList {

    private String[] list;

    public TableLookupList(String[] list) {
      this.list = list;
    }

    /**
     * Codes outside the table show as "Unknown" instead of throwing.
     */
    public String lookup(int value) {
      if(value >= 0 && value < list.length)
        return list[value];
      else
        return "Unknown";
    }

	/**
	 * A linear search that returns the first matching index, or -1 when the text is absent.
	 */
	public int getValue(String text) {
		int i;
		for(i=0; i < list.length; i++)
			if(list[i].equals(text))
				break;
		if(i >= 0 && i < list.length)
	        return i;
	      else
	        return -1;
	}
  }

  /**
   * A parsed or created integer; when a lookup list is attached, its text form comes from that
   * list.
   */
  public static class NumericEntry extends MapEntry {

    private LookupList ll;

    public LookupList getLookupList() {
      return ll;
    }

    public void setLookupList(LookupList ll) {
      this.ll = ll;
    }

    private int data;
    
    public NumericEntry(String name, int data) {
      super(name);
      this.data = data;
    }

    public int intValue() {
      return data;
    }

    public void setInt(int data) {
    	this.data = data;
    }

	/**
	 * Returns the looked-up label when a list is attached, otherwise the decimal value.
	 */
	public String get() {
		if(ll != null)
            return ll.lookup(data);
		return Integer.toString(data);
      }

    public String toString() {
      if(ll != null)
        return getName() + ": " + ll.lookup(data) + "(" + data + ")";
      else
        return getName() + ": " + data;
    }
  }

  /**
   * Shared logic for fixed-width integers: subclasses supply only the read and write of the raw
   * value, while validation and entry building live here.
   */
  public static abstract class NumericParser extends Parser {

    private int value;
    private boolean constValue = false;
    protected LookupList ll;

    public NumericParser(String name) {
      super(name);
    }

    public NumericParser(String name, LookupList ll) {
      super(name);
      this.ll = ll;
    }

    public NumericParser(String name, int value) {
      super(name);
      constValue = true;
      this.value = value;
    }

    protected abstract int readValue(DataStore data);
    
    protected abstract void writeValue(DataStore data, int value);
    
    /**
     * Rejects -1 in every case, and when a constant was given rejects any other value as well.
     */
    public boolean validate(int value)
    {
    	if(constValue && this.value != value)
          return false;
        if(value == -1)
          return false;
    	return true;
    }

    /**
     * Nothing is added on a failed check, but the bytes have been read, so the caller must rewind.
     */
    public boolean parse(DataStore data, MapStore store) {
      int val = readValue(data);
      if(!validate(val))
    	  return false;
      NumericEntry ne = new NumericEntry(getName(), val);
      ne.setLookupList(ll);
      ne.setParser(this);
      store.add(ne);
      return true;
    }

	/**
	 * An Integer is used directly, a String goes through the lookup list if there is one and
	 * otherwise is parsed as decimal, and any other type, null included, leaves the value at 0.
	 */
	public MapEntry create(Object o) throws CreationException {
	    int i = 0;
	    if(o instanceof Integer) {
	    	i = ((Integer)o).intValue();
	    }else if(o instanceof String) {
	    	if(ll != null) {
	    		i = ll.getValue((String)o);
	    		if(i == -1) 
		    		throw new CreationException(getName() + " unable to find value '" + o + "'");
	    	}else {
	    		try {
					i = Integer.parseInt((String)o);
				}catch(NumberFormatException e){
					throw new CreationException(getName() + " unable to parse value '" + o + "'");
				}
	    	}
	    }
		if(Reader.debug >= 5)
			System.out.println(o + "(" + i + ") Creating " + getName() + " with parser " + getClass() + " ll " + ll);
		// Created values pass the same check as parsed ones, so a constant-valued parser accepts
		// only its constant.
		if(validate(i)) {
		NumericEntry entry = new NumericEntry(getName(), i);
		entry.setLookupList(ll);
		entry.setParser(this);
		return entry;
	    }else
	    	throw new CreationException(getName() + " unable to accept value " + o + "(" + i +")");
	}
    
	/**
	 * Writes the entry's current int through the subclass's writeValue.
	 */
	public boolean write(DataStore data, MapEntry me)
	{
		NumericEntry entry = (NumericEntry)me;
	      if(entry == null)
	        return false;
	      writeValue(data, entry.intValue());
	      return true;
	}
  }

  /**
   * A one-byte field that is valid only when it equals one of a set of allowed values.
   */
  public static class MultiValueParser extends NumericParser {
    private int values[];

    public MultiValueParser(String name, int[] values, LookupList ll) {
      super(name, ll);
      this.values = values;
    }

    public MultiValueParser(String name, int[] values) {
      super(name);
      this.values = values;
    }

    @Override
    protected int readValue(DataStore data) {
      return data.readByte();
    }
    
    @Override
    protected void writeValue(DataStore data, int value) {
      data.writeByte(value);
    }
    
    /**
     * Replaces the base check completely, so -1 is accepted if it is in the list and the constant
     * check does not apply.
     */
    public boolean validate(int val) {
      for(int i = 0; i < values.length; i++) {
        if(val == values[i])
          return true;
      }
      return false;
    }
  }

  /**
   * Reads and writes the value as a DataStore int; SectionParser uses this type for its length
   * field.
   */
  public static class IntParser extends NumericParser {

    public IntParser(String name) {
      super(name);
    }

    public IntParser(String name, int value) {
      super(name, value);
    }

    public IntParser(String name, LookupList ll) {
      super(name, ll);
    }

    protected int readValue(DataStore data) {
      return data.readInt();
    }
    
    protected void writeValue(DataStore data, int value) {
      data.writeInt(value);
    }
  }

  /**
   * Reads and writes the value as a DataStore word.
   */
  public static class WordParser extends NumericParser {

    public WordParser(String name) {
      super(name);
    }

    public WordParser(String name, int value) {
      super(name, value);
    }

    public WordParser(String name, LookupList ll) {
      super(name, ll);
    }

    protected int readValue(DataStore data) {
      return data.readWord();
    }
    
    protected void writeValue(DataStore data, int value) {
      data.writeWord(value);
    }
  }

  /**
   * Reads and writes the value as a single DataStore byte.
   */
  public static class ByteParser extends NumericParser {

    public ByteParser(String name) {
      super(name);
    }

    public ByteParser(String name, int value) {
      super(name, value);
    }

    public ByteParser(String name, LookupList ll) {
      super(name, ll);
    }

    protected int readValue(DataStore data) {
      return data.readByte();
    }
    
    protected void writeValue(DataStore data, int value) {
      data.writeByte(value);
    }
  }

  /**
   * Reads a four-byte tag as a string, optionally requiring an exact match.
   */
  public static class IDParser extends Parser {

	public static class IDEntry extends MapEntry
	{
		private String data;
	    
	    
	    public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public IDEntry(String name, String data) {
	      super(name);
	      this.data = data;
	    }

	    public String get()
	    {
	    	return getData();
	    }
	    public String toString() {
	      return getName() + ": " + data;
	    }
	}

    private String value = null;

    public IDParser(String name) {
      super(name);
    }

    public IDParser(String name, String value) {
      super(name);
      this.value = value;
    }


    /**
     * The bytes are decoded with the platform default charset before being compared with the
     * expected tag.
     */
    public boolean parse(DataStore data, MapStore store) {
      byte[] bytes = new byte[4];
      data.read(bytes);
      String val = new String(bytes);
      if(value != null) {
        if(!value.equals(val))
          return false;
      }
      MapEntry me = new IDEntry(getName(), val);
      store.add(me);
      me.setParser(this);
      return true;
    }
    
    /**
     * Without a value, the tag defaults to "UNKN"; a non-null value must be a String.
     */
    public MapEntry create(Object o) {
	      String id = "UNKN";
	      if(o != null)
	    	  id = (String)o;
	      MapEntry me = new IDEntry(getName(), id);
	      me.setParser(this);
	      return me;
		}
    
    public boolean write(DataStore data, MapEntry me)
	{
	      IDEntry ie = (IDEntry)me;
	      if(ie == null)
	        return false;
	      // The string is encoded with the default charset and written as is, so a tag that is not
	      // four bytes long shifts everything after it.
	      data.write(ie.getData().getBytes());
	      return true;
		}
    
  }

  /**
   * Base node of the parsed tree, holding the name, the parser that produced it, and the parent
   * that MapStore.add sets.
   */
  public static class MapEntry {
	  
	private MapStore parent = null;

	public MapStore getParent() {
		return parent;
	}

	public void setParent(MapStore parent) {
		this.parent = parent;
	}
	
    private String name;
    private Parser parser;

    
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public MapEntry(String name) {
      this.name = name;
    }
    
    public Parser getParser() {
      return parser;
    }

    public void setParser(Parser parser) {
      this.parser = parser;
    }
    
    /**
     * Plain entries have no value text; subclasses that hold data override this.
     */
    public String get()
    {
    	return null;
    }

    public String toString() {
      return name;
    }
    
    public void dump() {
      System.out.print(toString());
    }
  }

  public static class VoidEntry extends MapEntry {

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public VoidEntry(String name, byte[] data) {
      super(name);
      this.data = data;
    }

    /**
     * Shows at most the first 16 bytes in hex, then "..." if there are more.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer(getName() + ": ");
      for(int i = 0; i < data.length; i++) {
        if(i >= 16) {
          sb.append("...");
          break;
        }
        sb.append(hexByte(data[i]) + " ");
      }
      return sb.toString();
    }

    /**
     * Masks the byte to 0..255, left-pads with zeros and keeps the last two chars: byte -1 gives
     * "ff" and 5 gives "05".
     */
    private static String hexByte(byte val) {
      String s = "00" + Integer.toHexString(val & 0xff);
      return s.substring(s.length() - 2);
    }
  }

  public static class STProtectedStringEntry extends VoidEntry {

    public STProtectedStringEntry(String name, byte[] data) {
      super(name, data);
    }

    /**
     * For example, with two bytes the last one is read first with a shift of 0, and the first one
     * is read last with a shift of 1.
     */
    public String toString() {
    	byte[] data = getData();
      StringBuffer sb = new StringBuffer(getName() + ": ");
      // stored reversed, each byte inverted and shifted by its position
      for(int i = 0; i < data.length; i++)
        sb.append((char)(255 - (data[data.length - i - 1] & 0xff) - i));
      return sb.toString();
    }
  }

  public static class StringEntry extends VoidEntry {

    public StringEntry(String name, byte[] data) {
      super(name, data);
    }

    public String toString() {
    	byte[] data = getData();
      StringBuffer sb = new StringBuffer(getName() + ": ");
      for(int i = 0; i < data.length; i++)
        sb.append((char)data[i]);
      return sb.toString();
    }
  }
  
  /**
   * A store named by its position in a list; path lookups match it by that number as text.
   */
  public static class IndexMapStore extends MapStore {
	  protected int index;

	  public String getName() {
		  return Integer.toString(index);
	  }

	  public IndexMapStore(int index) {
		  // The stored name is null, and getName supplies the index instead.
		  super(null);
		  this.index = index;
	  }

	  public String toString() {
		  StringBuffer sb = new StringBuffer(getName() + ". ");
		  for(Enumeration e = children.elements(); e.hasMoreElements();) {
			  MapEntry me = (MapEntry)e.nextElement();
			  sb.append(me.getName());
			  if(e.hasMoreElements())
				  sb.append(", ");
		  }
		  return sb.toString();
	  }

	  public void dump() {
		  System.out.print(getName() + ". ");
		  for(Enumeration e = children.elements(); e.hasMoreElements();) {
			  MapEntry me = (MapEntry)e.nextElement();
			  me.dump();
			  if(e.hasMoreElements())
				  System.out.print(", ");
		  }
		  System.out.println();
	  }
  }

  /**
   * An indexed store whose name comes from a LookupList; with TableLookupList an index out of
   * range is named "Unknown".
   */
  public static class LookupMapStore extends IndexMapStore {

	  protected LookupList ll;

	  public String getName() {
		  return ll.lookup(index);
	  }

	  public LookupMapStore(int index, LookupList ll) {
		  super(index);
		  this.ll = ll;
	  }
  }

  /**
   * Branch node that keeps its children in insertion order and resolves dotted paths through them.
   */
  public static class MapStore extends MapEntry {

	protected Vector children = new Vector();

	public Vector getChildren() {
		return children;
	}

	public void setChildren(Vector children) {
		this.children = children;
	}

	public MapStore(String name) {
      super(name);
    }

    /**
     * Sets the parent before adding, which lets delete(String) later find the owning store.
     */
    public void add(MapEntry me) {
    	me.setParent(this);
		children.add(me);
	}
    
    public void delete(MapEntry me) {
    	this.children.remove(me);
    	me.setParent(null);
    }
    
    /**
     * The entry is removed from its own parent, which may lie several levels below this store; a
     * missing path does nothing.
     */
    public void delete(String path)
    {
    	MapEntry me = get(path);
    	if(me == null) return;
    	MapStore parent = me.getParent();
    	if(parent == null) return;
    	parent.delete(me);
    }
    
    
    
    
    /**
     * Accepts "prefix.*" or "prefix.*.suffix" and enumerates the children of prefix, or each
     * child's suffix entry; for example, "a.b.*.c" walks the children of a.b and returns each
     * one's "c".
     */
    public Enumeration getEnumeration(String path) {
    	int star = path.indexOf("*");
	    if(star == -1)
	    	throw new IllegalArgumentException("Spec must contain an asterisk(*).");
	    // The asterisk must follow a dot, so a path such as "*" or "a*" reaches the illegal-path
	    // exception.
	    if(star>0 && (path.charAt(star-1))=='.') {
	    	final String dpath = path.substring(0, star-1);
	    	String gpath = null;
	    	// In "a.*.c" the star is at 2 with length 5, so 2 < 3 holds and the suffix is "c"; in
	    	// "a.*." the test fails and there is no suffix.
	    	if(star<(path.length()-2) && (path.charAt(star + 1))=='.') {
	    		gpath = path.substring(star + 2);
	    	}
	    	final String gpath2 = gpath;
	    	MapStore ms = (MapStore)get(dpath);
	    	// A missing prefix returns null rather than an empty enumeration.
	    	if(ms == null) return null;
	    	final Enumeration e = ms.getChildren().elements();
	    	return new Enumeration() {
				
				@Override
				public boolean hasMoreElements() {
					return e.hasMoreElements();
				}
				
				@Override
				public Object nextElement() {
					// Each child is cast to MapStore, so this enumeration is meant for lists whose
					// elements are stores.
					MapStore child = (MapStore)e.nextElement();
					if(gpath2 != null)
						return child.get(gpath2);
					else
						return child;
				}
			};
	    }
		throw new IllegalArgumentException("Illegal path.");
    }
    
    /**
     * Consumes one token per level and descends only through MapStore children; the path fails
     * with null as soon as a segment has no match.
     */
    public MapEntry get(StringTokenizer path){
    	String next = path.nextToken();
    	for(Enumeration e = children.elements(); e.hasMoreElements();) {
			MapEntry obj = (MapEntry)e.nextElement();
			// Names are compared without regard to case, and the first child that matches wins.
			if(obj.getName().equalsIgnoreCase(next)) {
				if(path.hasMoreTokens()) {
					if(obj instanceof MapStore) {
						return ((MapStore)obj).get(path);
					}
					return null;
				}else
					return obj;
			}
		}
    	return null;
    }
    
    /**
     * attempts to locate the name in the mapstore tree
     * use period delimited path string
     */
    public MapEntry get(String path){
    	// A path that is empty or holds only dots returns this store itself.
    	StringTokenizer tok = new StringTokenizer(path, ".");
    	if(tok.hasMoreTokens())
    		return get(tok);
    	else
    		return this;
    }

    public String toString() {
      StringBuffer sb = new StringBuffer(getName() + "{ ");
      for(Enumeration e = children.elements(); e.hasMoreElements();) {
        MapEntry me = (MapEntry)e.nextElement();
        sb.append(me.getName());
        if(e.hasMoreElements())
          sb.append(", ");
      }
      sb.append(" }");
      return sb.toString();
    }
    
    /**
     * Prints the name, then each child's dump on a line of its own, then a closing brace.
     */
    public void dump() {
      System.out.println(getName() + "{ ");
      for(Enumeration e = children.elements(); e.hasMoreElements();) {
        MapEntry me = (MapEntry)e.nextElement();
        me.dump();
        System.out.println();
      }
      System.out.print(" }");
    }
  }
}
