/*
 * Defines a second family of message types. Header subclasses are built with a fixed code and
 * either caller flags or 0, and Payload subclasses with a fixed code and kind; several codes
 * appear on both sides, for example 0x3020, 0x3204 and 0x3200. Some classes add indexes, ranges,
 * names with values, record strings or a throughput setting. The two SizedBlock payloads check a
 * size against their input and copy header and body bytes, and SizedBlock3000 can later be marked
 * complete with a status. Listener receives DataBlock packets, whose bytes, length and two long
 * marks are public fields.
 */
package ability.event;

import bluetooth.lite.entry.ThroughputConfig;

public class Messages extends BaseMessage {
	
	/**
	 * Callback taking a DataBlock; ListenerHolder hands out an instance through getListener.
	 */
	public interface Listener {
		public void onPacket(DataBlock packet);
	}

	/**
	 * There is no constructor or setter here, so listener stays null and code and kind stay 0
	 * unless a subclass assigns them.
	 */
	public static class ListenerHolder extends Payload {
		
		private Listener listener;

		public Listener getListener() {
			return listener;
		}
		
		
	}

	
	/**
	 * This class and the other RequestNNNN classes in this file set only their code and the
	 * caller's flags, with no data of their own.
	 */
	public static class Request3111 extends Header {

		public Request3111(int flags) {
			setCode(0x3111);
			setFlags(flags);

		}

	}

	public static class Request3113 extends Header {

		public Request3113(int flags) {
			setCode(0x3113);
			setFlags(flags);

		}

		
	}

	public static class Request3103 extends Header {
		public Request3103(int flags) {
			setCode(0x3103);
			setFlags(flags);

		}

		
		
	}

	public static class Request3102 extends Header {
		public Request3102(int flags) {
			setCode(0x3102);
			setFlags(flags);

		}

		
		
	}

	public static class Request3112 extends Header {
		public Request3112(int flags) {
			setCode(0x3112);
			setFlags(flags);

		}

		
		
	}

	public static class Request3114 extends Header {
		public Request3114(int flags) {
			setCode(0x3114);
			setFlags(flags);

		}

		
		
	}
	public static class Request3010 extends Header {
		public Request3010(int flags) {
			setCode(0x3010);
			setFlags(flags);

		}

		
		
	}
	/**
	 * Payload codes in this file reuse request codes. This one matches Request3011, and
	 * EmptyPayload3012 matches Request3012.
	 */
	public static class EmptyPayload3011 extends Payload {

		public EmptyPayload3011() {
			setCode(0x3011);
			setKind(0x43144);

		}

		
		
	}
	/**
	 * The StatusRequest classes take no arguments and fix flags at 0, so the only difference
	 * between them is the code.
	 */
	public static class StatusRequest3181 extends Header {
		public StatusRequest3181() {
			setCode(0x3181);
			setFlags(0);

		}

		
		
	}
	public static class StatusRequest3182 extends Header {
		public StatusRequest3182() {
			setCode(0x3182);
			setFlags(0);

		}

		
		
	}	
	public static class StatusRequest3183 extends Header {
		public StatusRequest3183() {
			setCode(0x3183);
			setFlags(0);

		}

		
		
	}
	public static class StatusRequest3184 extends Header {
		public StatusRequest3184() {
			setCode(0x3184);
			setFlags(0);

		}

		
		
	}
	public static class StatusRequest3185 extends Header {
		public StatusRequest3185() {
			setCode(0x3185);
			setFlags(0);

		}

		
		
	}
	
	public static class StatusRequest3186 extends Header {
		public StatusRequest3186() {
			setCode(0x3186);
			setFlags(0);

		}

		
		
	}
	
	public static class StatusRequest3190 extends Header {
		public StatusRequest3190() {
			setCode(0x3190);
			setFlags(0);

		}

		
		
	}
	
	public static class StatusRequest3191 extends Header {
		public StatusRequest3191() {
			setCode(0x3191);
			setFlags(0);

		}

		
		
	}
	
	public static class StatusRequest3192 extends Header {
		public StatusRequest3192() {
			setCode(0x3192);
			setFlags(0);

		}

		
		
	}

	public static class StatusRequest3193 extends Header {
		public StatusRequest3193() {
			setCode(0x3193);
			setFlags(0);

		}

		
		
	}

	public static class StatusRequest3194 extends Header {
		public StatusRequest3194() {
			setCode(0x3194);
			setFlags(0);

		}

		
		
	}

	public static class StatusRequest3195 extends Header {
		public StatusRequest3195() {
			setCode(0x3195);
			setFlags(0);

		}

		
		
	}

	public static class StatusRequest3196 extends Header {
		public StatusRequest3196() {
			setCode(0x3196);
			setFlags(0);

		}

		
		
	}
	

	public static class StatusRequest3197 extends Header {
		public StatusRequest3197() {
			setCode(0x3197);
			setFlags(0);

		}

		
		
	}

	public static class StatusRequest3198 extends Header {
		public StatusRequest3198() {
			setCode(0x3198);
			setFlags(0);

		}

		
		
	}
	public static class StatusRequest3199 extends Header {
		public StatusRequest3199() {
			setCode(0x3199);
			setFlags(0);

		}

		
		
	}

	public static class StatusRequest319A extends Header {
		public StatusRequest319A() {
			setCode(0x319A);
			setFlags(0);

		}

		
		
	}
	public static class StatusRequest319B extends Header {
		public StatusRequest319B() {
			setCode(0x319B);
			setFlags(0);

		}

		
		
	}	
	public static class IndexedRequest3020 extends Header {

		private int index = 0;

		/**
		 * Shares code 0x3020 with the IndexedMessage3020 payload, so the Header or Payload base
		 * type, not the code alone, tells the two apart. Flags and index are stored exactly as
		 * passed.
		 */
		public IndexedRequest3020(int flags, int index) {
			setFlags(flags);
			setCode(0X3020);
			this.index = index;
		}

	}
	

	public static class IndexedMessage3020 extends Payload {

		private int index = 0;
		
		/**
		 * The index is stored as given; kind is fixed beside the shared code.
		 */
		public IndexedMessage3020(int index) {
			setCode(0x3020);
			setKind(0x43116);
			this.index = index;
		}
	
		public int getIndex() {
			return index;
		}
		
	}
	

	public static class IndexedRequest3205 extends Header {

		private int index = 0;

		/**
		 * Code 0x3205 is shared with EmptyPayload3205.
		 */
		public IndexedRequest3205(int flags, int index) {
			setFlags(flags);
			setCode(0X3205);
			this.index = index;
		}

		
		
		public int getIndex() {
			return index;
		}
		
	}

	public static class IndexedRequest3003 extends Header {

		private int index = 0;

		public IndexedRequest3003(int flags, int index) {
			setFlags(flags);
			setCode(0X3003);
			this.index = index;
		}
	}
	
	public static class IndexedRequest3101 extends Header {

		private int index = 0;

		/**
		 * Stores the caller's flags and index under code 0x3101, with no range check on either.
		 */
		public IndexedRequest3101(int flags, int index) {
			setCode(0X3101);
			setFlags(flags);
			this.index = index;
		}

		
		
		
	}	public static class RangeRequest extends Header {

		private int start = -1;
		private int end = 0;

		/**
		 * End is assigned before start, but the fields are independent, so order has no effect.
		 * Nothing compares them: start 10 and end 5 are stored as given.
		 */
		public RangeRequest(int start, int end) {
			setCode(0X3110);
			setFlags(0);
			this.end = end;
			this.start = start;
		}

		
		
		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}
		
	}
	
	public static class RangeRequest3100 extends Header {

		private int start = -1;
		private int end = 0;

		/**
		 * Same shape as RangeRequest under code 0x3100; the -1 and 0 initializers are always
		 * replaced by the arguments.
		 */
		public RangeRequest3100(int start, int end) {
			setCode(0X3100);
			setFlags(0);
			this.start = start;
			this.end = end;
		}

		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}
		
	}
	
	
	public static class IndexedRequest31E1 extends Header {

		private int index = 0;

		/**
		 * Flags are fixed at 0, and the index is stored unchanged.
		 */
		public IndexedRequest31E1(int index) {
			
			setCode(0X31E1);
			setFlags(0);
			this.index = index;
		}

		
		
		public int getIndex() {
			return index;
		}
		
	}	public static class IndexedRequest31E5 extends Header {

		private int index = 0;

		/**
		 * Same shape as IndexedRequest31E1, differing only in code.
		 */
		public IndexedRequest31E5(int index) {
			
			setCode(0X31E5);
			setFlags(0);
			this.index = index;
		}

		
		
		public int getIndex() {
			return index;
		}
		
	}
	public static class SimpleRequest31E4 extends Header {

		/**
		 * Carries no data; flags are 0 and the code is set after them.
		 */
		public SimpleRequest31E4() {

			setFlags(0);
			setCode(0X31E4);
		}

		
		
		
		
	}
	public static class PairRequest extends Header {

		private int first = 0;
		private int second = 0;

		/**
		 * Both ints are stored unchanged under code 0x31E3 with flags 0.
		 */
		public PairRequest(int first, int second) {

			setFlags(0);
			setCode(0X31E3);

			this.first = first;
			this.second = second;

		}

		
		public int getFirst() {
			return first;
		}
		
		public int getSecond() {
			return second;
		}
		
	}


	public static class FlagRequest extends Header {

		private boolean flag = false;


		/**
		 * Flags are fixed at 0, so the boolean flag is the only caller-controlled value.
		 */
		public FlagRequest(boolean flag) {
			setCode(0X31E2);
			setFlags(0);
			this.flag = flag;
		}

		
		
		

		public boolean isFlag() {
			return flag;
		}
		
	}
	
	public static class FlaggedPair extends Header {

		private int number = 0;
		private boolean flag = false;

		/**
		 * Code 0x3180 with flags 0; number and flag are stored as given.
		 */
		public FlaggedPair(int number, boolean flag) {
			setCode(0X3180);
			setFlags(0);
			this.number = number;
			this.flag = flag;
		}

		
		public int getNumber() {
			return number;
		}
		
		
		
		public boolean isFlag() {
			return flag;
		}
		
	}

	public static class TripleRequest extends Header {

		private int first = 0;
		private int second = 0;

		/**
		 * Stores flags and two ints under code 0x3210; second is assigned before first, which
		 * changes nothing since the fields are independent.
		 */
		public TripleRequest(int flags, int first, int second) {
			setFlags(flags);
			setCode(0x3210);
			this.second = second;
			this.first = first;
		}

		
	}

	
	public static class Request3206 extends Header {

		public Request3206(int flags) {
			setFlags(flags);
			setCode(0x3206);
		}

		
	}

	

	
	public static class SizedBlock3010 extends Payload {

		
		
		private int totalSize = 0;
		private int offset = 0;
		private int count = 0;
		private byte[] header = null;
		private byte[] body = null;

		/**
		 * A null inputData throws NullPointerException in either branch, since both the check and
		 * the log message read its length. Example: totalSize 4 with a 10-byte input is accepted,
		 * while totalSize 12 with the same input, or totalSize 0, is only logged and leaves sizes
		 * at 0 and buffers null.
		 */
		public SizedBlock3010(int totalSize, int offset, int count,
				byte[] header, byte[] inputData) {
			setCode(0x3010);
			setKind(0x43140);

			// Buffers are copied only when totalSize is positive and fits the input; otherwise defaults stay.
			if(totalSize > 0 && inputData.length >= totalSize) {
				this.totalSize = totalSize;
				this.offset = offset;
				this.count = count;
				// The header is copied whole, whatever totalSize is; a null header throws
				// NullPointerException here.
				this.header = new byte[header.length];
				System.arraycopy(header, 0, this.header, 0, header.length);
				// Body gets the first totalSize bytes of the input, starting at index 0; offset
				// and count are stored but take no part in the copy.
				this.body = new byte[this.totalSize];
				System.arraycopy(inputData, 0, this.body, 0, totalSize);
				
			}
			else logError("Invalid parameter: [totalSize] " + totalSize + ", [inputDataLen] " + inputData.length);
			
		}

		
		public int getTotalSize() {
			return totalSize;
		}
		
		

		
		public int getOffset() {
			return count;
		}
		
		
		public byte[] getHeader() {
			return header;
		}
		
		/**
		 * After a rejected construction header is null, so this throws NullPointerException.
		 */
		public int getHeaderLength() {
			return header.length;
		}
		
		
		public byte[] getBody() {
			return body;
		}
		

	}
	
	
	
	public static class Request3012 extends Header {
		/**
		 * Shares code 0x3012 with EmptyPayload3012.
		 */
		public Request3012(int flags) {
			setFlags(flags);
			setCode(0x3012);

		}

		
		
	}

	public static class Request3011 extends Header {
		/**
		 * Shares code 0x3011 with EmptyPayload3011.
		 */
		public Request3011(int flags) {
			setFlags(flags);
			setCode(0x3011);

		}

		
		
	}
	
	
	/**
	 * Its code 0x3200 equals that of RecordMessage. The strings and the array are stored as
	 * passed, without copies.
	 */
	public static class RecordBlock extends Payload {
		private String id = null;
		private String name = null;
		private String owner = null;
		private byte[] payload = null;
		
		public RecordBlock(String id, String name, String owner, byte[] payload) {
			setCode(0x3200);
			setKind(0x43700);
			this.id = id;
			this.name = name;
			this.owner = owner;
			this.payload = payload;
		}
		
		
		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		
		public String getOwner() {
			return owner;
		}
		
		public byte[] getPayload() {
			return payload;
		}
		
	}
	
	public static class RecordMessage extends Header {
		
		private String id = null;
		private String name = null;
		private String title= null;
		private String description = null;
		private String category = null;
		private String owner = null;
		private byte[] payload = null;
		
		/**
		 * Shares code 0x3200 with RecordBlock but also holds title, description and category; all
		 * strings and the payload array are stored as passed, without copies.
		 */
		public RecordMessage(int flags, String id, String name, String title, String description, String category, String owner, byte[] payload) {
			setFlags(flags);
			setCode(0x3200);
			this.id = id;
			this.name=name;
			this.title=title;
			this.description=description;
			this.category=category;
			this.owner=owner;
			this.payload = payload;
			
		}
		
		
		
		public String getId() {
			return id;
		}
		
		public String getName() {
			return name;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getCategory() {
			return category;
		}
		
		public String getOwner() {
			return owner;
		}
	}
	
	public static class ToggleMessage extends Payload {
		
		boolean enabled = false;
		
		/**
		 * enabled starts false and changes only through setEnabled, which makes this one of two
		 * mutable payloads here, the other being SizedBlock3000 through setStatus.
		 */
		public ToggleMessage() {
			setCode(0x3201);
			setKind(0x43300);
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
	}
	
	public static class RangeRequest3201 extends Header {
		
		private int start = -1;
		private int end = -1;
		
		/**
		 * Both ends are overwritten by the arguments, so the -1 initializers never survive
		 * construction.
		 */
		public RangeRequest3201(int flags, int start, int end) {
			setFlags(flags);
			setCode(0x3201);
			this.start = start;
			this.end = end;
			
		}
		
		public int getStart() {
			return start;
		}
		
		public int getEnd() {
			return end;
		}
		
	}
	
	
	public static class FlaggedRequest3202 extends Header {
		private int index = 0;
		private boolean flag = false;
		
		/**
		 * Stores flags, index and flag as passed under code 0x3202.
		 */
		public FlaggedRequest3202(int flags, int index, boolean flag) {
			setFlags(flags);
			setCode(0x3202);
			this.index = index;
			this.flag = flag;

		}
		
	
	}
	
	public static class EmptyPayload3012 extends Payload {
		public EmptyPayload3012() {
			setCode(0x3012);
			setKind(0x43143);
		}
	}
	
	public static class TripleValue3204 extends Header {
		private int first = 0;
		private int second = 0;
		
		/**
		 * Shares code 0x3204 with EmptyPayload3204; both ints are kept unchanged.
		 */
		public TripleValue3204(int flags, int first, int second ) {
			setFlags(flags);
			setCode(0x3204);
			this.first = first;
			this.second = second;
		}
		public int getFirst() {
			return first;
		}
		
		public int getSecond() {
			return second;
		}
	}
	
	public static class EmptyPayload3204 extends Payload {
		public EmptyPayload3204() {
			setCode(0x3204);
			setKind(0x43303);
		}
	}
	
	
	public static class EmptyPayload3203 extends Payload {
		public EmptyPayload3203() {
			setCode(0x3203);
			setKind(0x43302);
		}
	}
	
	public static class IndexedRequest3203 extends Header {
		private int index = 0;
		
		/**
		 * Shares code 0x3203 with EmptyPayload3203.
		 */
		public IndexedRequest3203(int flags, int index) {
			setFlags(flags);
			setCode(0x3203);
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	
	public static class EmptyPayload3205 extends Payload {
		public EmptyPayload3205() {
			setCode(0x3205);
			setKind(0x43304);
			
		}
	}
	
	/**
	 * There is no constructor, so code, kind, index and count stay 0 unless a subclass assigns
	 * them.
	 */
	public static class IndexedMessage30F0 extends Payload {
		private int index;
		private int count;
		
		public int getIndex() {
			return index;
		}
		
		public int getCount() {
			return count;
		}
		
	}	

	/**
	 * There is no constructor, so code, kind, index and count stay 0 unless a subclass assigns
	 * them, as in IndexedMessage30F0.
	 */
	public static class IndexedMessage30F1 extends Payload {
		private int index;
		private int count;
		
		public int getIndex() {
			return index;
		}
		
		public int getCount() {
			return count;
		}
		
	}	
	
	public static class PingRequest extends Header {
		/**
		 * This class and the two after it take caller flags and set consecutive codes 0x3032,
		 * 0x3031 and 0x3030.
		 */
		public PingRequest(int flags) {
			setFlags(flags);
			setCode(0x3032);
		}
	}
	
	
	
	
	public static class PongRequest extends Header {
		public PongRequest(int flags) {
			setFlags(flags);
			setCode(0x3031);
		}
	}

	public static class ResetRequest extends Header {
		public ResetRequest(int flags) {
			setFlags(flags);
			setCode(0x3030);
		}
	}

	public static class ConnectAck extends Header {
		public ConnectAck(int flags) {
			setFlags(flags);
			setCode(0x3136);
		}
	}
	
	public static class HelloAck extends Header {
		public HelloAck(int flags) {
			setFlags(flags);
			setCode(0x3135);
		}
	}
	
	public static class CountMessage extends Header {

		private int count = 0;

		/**
		 * Count is assigned between the two setters; the fields are independent, so the order has
		 * no effect.
		 */
		public CountMessage(int flags, int count) {
			setFlags(flags);
			this.count = count;
			setCode(0X3130);
		}
	}

	public static class NamedValue3131 extends Header {

		private String name = null;
		private int value = 0;

		/**
		 * The three NamedValue classes store a name and an int under codes 0x3131 to 0x3133; the
		 * name is kept as given, null included.
		 */
		public NamedValue3131(int flags, String name, int value) {
			setFlags(flags);
			setCode(0X3131);

			this.name = name;
			this.value = value;

		}

		
	}

	public static class NamedValue3132 extends Header {

		private String name = null;
		private int value = 0;

		public NamedValue3132(int flags, String name, int value) {
			setFlags(flags);
			setCode(0X3132);

			this.name = name;
			this.value = value;

		}

		
	}

	public static class NamedValue3133 extends Header {

		private int value = 0;
		private String name;

		public NamedValue3133(int flags, String name, int value) {
			setFlags(flags);
			setCode(0X3133);

			this.name = name;
			this.value = value;

		}

		
	}
	
	public static class DataBlock extends Header {
		/**
		 * These public fields are not set by the constructor: data is null, length 0, start and
		 * end 0, and flags stay -1. Callers fill them directly, and nothing here keeps length in
		 * step with data.length.
		 */
		public byte[] data;
		public int length;
		
		public long start;
		public long end;

		
		public DataBlock() {
			setCode(0x3503);
		}
	}
	
	/**
	 * There is no constructor, so tag is null and value, code and kind are 0 unless a subclass
	 * sets them.
	 */
	public static class TaggedReply extends Payload {

		private String tag;
		private int value;


		public String getTag() {
			return tag;
		}

		
		
		public int getValue() {
			return value;
		}
		
	}
	
	/**
	 * Same fields as TaggedReply, declared in the opposite order, and likewise left at null and 0
	 * without a constructor.
	 */
	public static class TaggedPayload extends Payload {

		private int value;
		private String tag;

		public String getTag() {
			return tag;
		}

		public int getValue() {
			return value;
		}
		
	}
	
	public static class SizedBlock3000 extends Payload {
		
		private int totalSize = 0;
		private int offset = 0;
		private int count = 0;
		/**
		 * Payload has no flags field, so this one belongs to the payload alone and defaults to 0
		 * rather than the Header -1.
		 */
		private int flags = 0;
		private byte[] header = null;
		private byte[] body = null;
		
		private boolean complete = false;
		private int status = 0;
		
		/**
		 * Follows the same check and copy as SizedBlock3010, and also keeps flags; a rejected call
		 * leaves every field at its default, including flags 0.
		 */
		public SizedBlock3000(int totalSize, int offset, int count, int flags, byte[] header, byte[] inputData) {
			setCode(0x3000);
			setKind(0x43100);
			
			// Buffers are copied only when totalSize is positive and fits the input; otherwise defaults stay.
			if(totalSize > 0 && inputData.length >= totalSize) {
				this.totalSize = totalSize;
				this.offset = offset;
				this.count = count;
				this.flags = flags;

				// The header is copied in full; a null header throws NullPointerException.
				this.header = new byte[header.length];
				
				System.arraycopy(header, 0, this.header, 0, header.length);
				// Body keeps input bytes 0 to totalSize - 1, so a 10-byte input with totalSize 6
				// yields a 6-byte body.
				this.body = new byte[this.totalSize];
				System.arraycopy(inputData, 0, this.body, 0, totalSize);
				
			}
			else logError("Invalid parameter: [totalSize] " + totalSize + ", [inputDataLen] " + inputData.length);
			
		}

		
		public int getTotalSize() {
			return totalSize;
		}
		
		
		public int getOffset() {
			return offset;
		}
		
		
		public int getCount() {
			return count;
		}
		
		public int getFlags() {
			return flags;
		}
		

		
		public byte[] getHeader() {
			return header;
		}
		
		/**
		 * Throws NullPointerException when construction was rejected and header is still null.
		 */
		public int getHeaderLength() {
			return header.length;
		}
		
		
		public byte[] getBody() {
			return body;
		}
		
		
		public boolean isComplete() {			
			return complete;
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * Any call marks the block complete, even status 0, and nothing here clears complete
		 * again, so isComplete stays false only until the first setStatus.
		 */
		public void setStatus(int status) {
			this.complete = true;
			this.status = status;
		}
	}
	
	public static class IndexedMessage3003 extends Payload {

		private int index = 0;
		/**
		 * The version starts at 1 and no code here changes it.
		 */
		private int version = 1;
		
		public IndexedMessage3003(int index) {
			setCode(0x3003);
			setKind(0x43103);
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
		
		public int getVersion() {
			return version;
		}
		
	}
	

	public static class Request3001 extends Header {
		public Request3001(int flags) {
			setFlags(flags);
			setCode(0x3001);

		}

		
		
		
	}
	public static class Request3002 extends Header {
		public Request3002(int flags) {
			setFlags(flags);
			setCode(0x3002);

		}

		
		
		
	}
	public static class EmptyPayload3002 extends Payload {
		/**
		 * Shares code 0x3002 with Request3002.
		 */
		public EmptyPayload3002() {
			setCode(0x3002);
			setKind(0x43105);
		}
	}
	
	public static class Request3000 extends Header {
		public Request3000(int flags) {
			setFlags(flags);
			setCode(0x3000);
		}
	}
	
	public static class ThroughputRequest extends Header {
		/**
		 * Field initializers run before this body, so a default ThroughputConfig is built first
		 * and then replaced by the argument, null included.
		 */
		public ThroughputRequest(int flags, ThroughputConfig stream) {
			setFlags(flags);
			setCode(0x30F0);
			
			this.stream = stream;
		}
		
		private ThroughputConfig stream = new ThroughputConfig();



	}
	
	public static class Request3021 extends Header {
		public Request3021(int flags) {
			setFlags(flags);
			setCode(0x3021);
		}
	}
	
	public static class EmptyPayload3021 extends Payload {
		/**
		 * Shares code 0x3021 with Request3021.
		 */
		public EmptyPayload3021() {
			setCode(0x3021);
			setKind(0x431A0);
		}
	}
	public static class TimedRequest30F1 extends Header {
		private long timestamp = 0;
		private int index = -1;
		
		/**
		 * The index is kept only when flags are nonzero: flags 0 with index 5 leaves -1, while
		 * flags 2 with index 5 stores 5. The timestamp is stored in both cases.
		 */
		public TimedRequest30F1(int flags, long timestamp, int index) {
			setFlags(flags);
			setCode(0x30F1);
			this.timestamp = timestamp;
			if(flags != 0) this.index = index;
		}
		
		
	}
	
	public static class TimedRequest30F2 extends Header {
		private long timestamp = 0;
		private int index = -1;
		
		/**
		 * Same rule as TimedRequest30F1: flags 0 leave the index at -1, otherwise the argument is
		 * stored.
		 */
		public TimedRequest30F2(int flags, long timestamp, int index) {
			setFlags(flags);
			setCode(0x30F2);
			this.timestamp = timestamp;
			if(flags != 0) this.index = index;
		}
		
		
	}
	
	/**
	 * There is no constructor, so index, count, code and kind stay 0 and enabled stays false
	 * unless a subclass assigns them.
	 */
	public static class IndexedMessage30F2 extends Payload {
		
		private int index;
		private int count;
		private boolean enabled;

		public int getIndex() {
			return index;
		}
		
		public int getCount() {
			return count;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		
	}
}
