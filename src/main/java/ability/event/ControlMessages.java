/*
 * Gathers a set of control messages, each a nested class whose constructor pins a constant code.
 * Header subclasses take their flags from the caller, fix them at 0, or leave the inherited -1.
 * Payload subclasses pin a kind as well. A few classes also carry a DeviceEntry reference, a
 * RankedEntry value or list, an index, a label, or a flag with bytes, all stored as passed. Two
 * extra masks split a code into nibble groups next to the masks inherited from BaseMessage.
 */
package ability.event;

import app.ble.scan.DeviceEntry;
import bluetooth.lite.entry.RankedEntry;
import java.util.List;

public class ControlMessages extends BaseMessage {

	public ControlMessages() {
		super();
	}
	
	/**
	 * Same mask as the inherited maskGroup, so for 0x145 both return 0x100.
	 */
	public static int maskHighNibbleGroup(int type) {
		return (type & 0xF00);
	}
	
	/**
	 * Keeps bits 4 to 7, so 0x145 gives 0x40; together with the high mask this separates 0x140
	 * through 0x14F from 0x120 through 0x12A.
	 */
	public static int maskLowNibbleGroup(int type) {
		return (type & 0xF0);
	}
	
	/**
	 * There is no constructor, so code is 0, flags -1 and flag false unless a subclass assigns
	 * them.
	 */
	public static class FlagControl extends Header {
		private boolean flag;
		
		public boolean isFlag() {
			return flag;
		}
		
		
	}
	
	/**
	 * Nothing here assigns flag, so isFlag returns false unless a subclass changes the field.
	 */
	public static class FlagControl22 extends Payload {
		
		private boolean flag = false;
		
		public FlagControl22() {
			setCode(0X22);
			setKind(0X41002);
		}
		
		public boolean isFlag() {
			return flag;
			
		}
	}
	
	
	/**
	 * This class and the other ControlNNN classes in this file set only their code and store the
	 * caller's flags unchanged, so they differ from one another only by code.
	 */
	public static class Control129 extends Header {
		public Control129(int flags) {
			setCode(0X129);
			setFlags(flags);
		}
	}
	
	public static class Control12A extends Header {
		public Control12A(int flags) {
			setCode(0X12A);
			setFlags(flags);
		}
	}
	
	public static class Control126 extends Header {
		public Control126(int flags) {
			setCode(0X126);
			setFlags(flags);
		}
	}
	
	public static class Control125 extends Header {
		public Control125(int flags) {
			setCode(0X125);
			setFlags(flags);
		}
	}
	
	public static class Control121 extends Header {
		public Control121(int flags) {
			setCode(0X121);
			setFlags(flags);
		}
	}
	
	public static class Control127 extends Header {
		public Control127(int flags) {
			setCode(0X127);
			setFlags(flags);
		}
	}
	
	public static class Control120 extends Header {
		public Control120(int flags) {
			setCode(0X120);
			setFlags(flags);
		}
	}

	
	public static class Control122 extends Header {
		
		public Control122(int flags) {
			setCode(0X122);
			setFlags(flags);
		}
	}
	
	public static class Control124 extends Header {
		public Control124(int flags) {
			setCode(0X124);
			setFlags(flags);
		}
	}
	
	/**
	 * Flags are forced to 0 here instead of being left at the Header default of -1, and the
	 * reference is kept as given, null included.
	 */
	public static class ReferenceControl123 extends Header {
		protected DeviceEntry reference;
		public DeviceEntry getReference() {
			return reference;
		}
		public ReferenceControl123(DeviceEntry reference) {
			setCode(0x123);
			this.reference = reference;
			setFlags(0);
		}
	}
	
	public static class Control128 extends Header {
		public Control128(int flags) {
			setCode(0X128);
			setFlags(flags);
		}
	}
	
	public static class Control147 extends Header {
		public Control147(int flags) {
			setCode(0X147);
			setFlags(flags);
		}
	}
	
	public static class Control146 extends Header {
		public Control146(int flags) {
			setCode(0X146);
			setFlags(flags);
		}
	}
	
	public static class ListControl145 extends Header {
		protected List<RankedEntry> items;
		/**
		 * The list is kept by reference, not copied, so later changes the caller makes to it show
		 * through items.
		 */
		public ListControl145(List<RankedEntry> items, int flags) {
			setCode(0x145);
			this.items = items;
			setFlags(flags);
		}
	}
	
	public static class Control140 extends Header {
		public Control140(int flags) {
			setCode(0X140);
			setFlags(flags);
		}
	}
	
	public static class Control141 extends Header {
		public Control141(int flags) {
			setCode(0X141);
			setFlags(flags);
		}
	}
	
	public static class Control142 extends Header {
		public Control142(int flags) {
			setCode(0X142);
			setFlags(flags);
		}
	}
	
	public static class ValueControl143 extends Header {
		protected RankedEntry value;
		
		public RankedEntry getValue() {
			return value;
		}
		
		/**
		 * As in ReferenceControl123, flags are fixed at 0 and the entry is stored as given.
		 */
		public ValueControl143(RankedEntry value) {
			setCode(0x143);
			this.value = value;
			setFlags(0);
		}
	}
	
	public static class Control144 extends Header {
		public Control144(int flags) {
			setCode(0X144);
			setFlags(flags);
		}
	}
	
	public static class Control149 extends Header {
		public Control149(int flags) {
			setCode(0X149);
			setFlags(flags);
		}
	}
	
	public static class Control148 extends Header {
		public Control148(int flags) {
			setCode(0X148);
			setFlags(flags);
		}
	}
	
	public static class Control14A extends Header {
		public Control14A(int flags) {
			setCode(0X14A);
			setFlags(flags);
		}
	}
	
	public static class IndexedControl14F extends Header {
		
		int index = -1;
		
		/**
		 * The -1 initializer is always overwritten, so index holds whatever the caller passes,
		 * negatives included; flags are fixed at 0.
		 */
		public IndexedControl14F(int index) {
			this.index = index;
			setCode(0X14F);
			setFlags(0);
		}
		
		public int getIndex() {
			return index;
		}
	}
	
	
	
	/**
	 * Carries only code and kind, with no data field.
	 */
	public static class EmptyControl20 extends Payload {
		public EmptyControl20() {
			setCode(0X20);
			setKind(0X41000);
		}
	}
	
	public static class EmptyControl21 extends Payload {
		/**
		 * Like the other EmptyControl payloads, it holds only its fixed code and kind pair, and
		 * its kind differs from EmptyControl20's only in the lowest digit.
		 */
		public EmptyControl21() {
			setCode(0X21);
			setKind(0X41001);
		}
	}
	
	public static class FlagPayload29 extends Payload {
		protected boolean flag = false;
		protected byte[] data = null;
		
		
		/**
		 * The byte array is stored without a copy, so the caller and this payload share it; null
		 * is accepted and returned by getData.
		 */
		public FlagPayload29(boolean flag, byte[] data) {
			setCode(0X29);
			setKind(0X4100A);
			this.flag = flag;
			this.data = data;
		}

		public boolean isFlag() {
			return flag;
		}

		public byte[] getData() {
			return data;
		}
	}
	
	public static class EmptyControl2A extends Payload {
		public EmptyControl2A() {
			setCode(0X2A);
			setKind(0X4100B);
		}
	}
	
	/**
	 * There is no constructor, so code, kind and name stay 0, 0 and null unless a subclass assigns
	 * them.
	 */
	public static class NamedControl extends Payload {
		protected String name;
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * There is no constructor, so code, kind and count stay 0 and name stays null unless a
	 * subclass assigns them.
	 */
	public static class NamedCountControl extends Payload {
		protected String name;
		protected int count;
		public String getName() {
			return name;
		}
		public int getCount() {
			return count;
		}
	}
	
	public static class EmptyControl27 extends Payload {
		public EmptyControl27() {
			setCode(0X27);
			setKind(0X41009);
		}
	}
	
	/**
	 * There is no constructor, so code and kind stay 0 and label stays null unless a subclass sets
	 * them.
	 */
	public static class LabelControl extends Payload {
		protected String label;
		
		public String getLabel() {
			return label;
		}
	}
	
	
	public static class EmptyControl41 extends Payload {
		public EmptyControl41() {
			setCode(0X41);
			setKind(0X43001);
		}
	}	
	
	public static class EmptyControl40 extends Payload {
		public EmptyControl40() {
			setCode(0X40);
			setKind(0X43000);
		}
	}

	public static class EmptyControl42 extends Payload {
		public EmptyControl42() {
			setCode(0X42);
			setKind(0X43002);			
		}
	}
	
	public static class EmptyControl43 extends Payload {
		public EmptyControl43() {
			setCode(0X43);
			setKind(0X43004);
		}
	}
	
	public static class LabelControl45 extends Payload {
		protected String label;
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Label is stored as given; null is accepted.
		 */
		public LabelControl45(String label) {
			setCode(0X45);
			setKind(0X43006);
			this.label = label;
		}
	}	
	
	public static class EmptyControl47 extends Payload {
		public EmptyControl47() {
			setCode(0X47);
			setKind(0X43008);
		}
	}	
	
	public static class LabelControl48 extends Payload {
		protected String label;
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * Same shape as LabelControl45, with its own code and kind.
		 */
		public LabelControl48(String label) {
			setCode(0X48);
			setKind(0X43009);
			
			this.label = label;
		}
	}	
	
	/**
	 * Only code is set, so kind keeps the int default 0. This code equals that of ControlF01.
	 */
	public static class EmptyControlF01 extends Payload {
		public EmptyControlF01() {
			setCode(0XF01);
		}
	}

	/**
	 * Only setCode is called, so flags keep the Header default of -1, unlike the classes above
	 * that take flags or force 0.
	 */
	public static class ControlF01 extends Header {
		public ControlF01() {
			setCode(0XF01);
			
		}
	}
	
	/**
	 * Sets only its code, so kind stays 0, and the code matches ControlF02.
	 */
	public static class EmptyControlF02 extends Payload {
		public EmptyControlF02() {
			setCode(0XF02);
		}
	}

	/**
	 * Flags stay at the Header default of -1 because the constructor sets only the code.
	 */
	public static class ControlF02 extends Header {
		public ControlF02() {
			setCode(0XF02);
			
		}
	}	
}
