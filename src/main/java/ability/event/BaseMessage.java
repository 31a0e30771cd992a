/*
 * Defines the two base shapes that messages share. Header pairs a code with int flags, which
 * default to -1, and Payload pairs a code with a kind. Subclasses fix these values in their
 * constructors through the protected setters. Static masks pick nibble groups out of a code, and
 * logError reports rejected constructor input.
 */
package ability.event;

import app.util.sync.Logger;

public abstract class BaseMessage {
	/**
	 * Keeps bits 12 to 15, so 0x3113 gives 0x3000, and maskGroup below keeps bits 8 to 11, giving
	 * 0x100.
	 */
	public static int maskCategory(int type) {
		return (type & 0xF000);
	}
	
	public static int maskGroup(int type) {
		return (type & 0xF00);
	}
	
	public static abstract class Header {
		protected int code;
		protected int flags = -1;
		
		public int getCode() {
			return code;
		}
		protected int setCode(int code) {
			
			this.code = code;
			return this.code;
		}
		
		public int getFlags() {
			return flags;
		}
	
		public void setFlags(int flags) {
			this.flags = flags;
		}
		

		
	}
	
	public static abstract class Payload {
		protected int code;
		protected int kind;
		
		
		public int getCode() {
			return code;
		}
		
		protected int setCode(int code) {
			this.code = code;
			return this.code;
		}
		
		public int getKind() {
			return kind;
		}
		
		protected int setKind(int kind) {
			this.kind = kind;
			return this.kind;
		}
		
	}

	

	public static class CodedMessage extends Header {
		public CodedMessage(int code) {
			setCode(code);
			this.flags = -1;
		}

		 
	}
	
	public static class FlaggedMessage extends Header {
		private boolean flag = false;
		
		public FlaggedMessage(int code, int flags, boolean flag) {
			setCode(code);
			
			this.flags = flags;
			this.flag = flag;
		}
		
		public boolean isFlag() {
			return flag;
		}

	}
	
	protected static void logError(String logLine) {
		Logger.logVerbose(logLine);
	}
}
