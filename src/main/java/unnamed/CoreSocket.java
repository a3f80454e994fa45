/*
 * Base thread for a socket endpoint: subclasses supply Start, Stop, Read and Write, and run keeps
 * calling Read while is_running is true. GetObjectConfig asks every CoreSetting in settings to
 * look up its value, so settings must be added first. The helpers convert byte and short buffers
 * big-endian, in two's complement (_new) or sign-magnitude (_old) form.
 */
package unnamed;

import java.util.ArrayList;

public abstract class CoreSocket extends Thread implements ConfiguredObject, ObservableObject{
    
    ArrayList <CoreSetting> settings = new ArrayList<>();
	public Message message_in;
	protected Message message_out;
	// every message read is handed to these (MainClass)
	ArrayList <ObserverObject> observers = new ArrayList<>();
	// set by Start, cleared by Stop
	volatile boolean is_running = false;
	
    /**
     * With a return type this is an ordinary private method, not a constructor, so the class keeps
     * the implicit default constructor.
     */
    private void CoreSocket(){
    }
    
    @Override
    public void GetObjectConfig(){
        try{
			// An exception from one setting ends the loop, so later settings are not looked up.
			for (CoreSetting s: settings){
				s.GetSetting();
			}
        }
        catch(Exception e){
			System.out.println("CoreSocket.GetObjectConfig(): " + e);
        }
    }
	
	/**
	 * Sign-magnitude decode: {0x80, 0x05} gives -5. It clears the sign bit in the caller's bytes,
	 * so a second call on the same array gives 5.
	 */
	public void ConvertByteToShortBuffer_old(byte[] bytes, short[] shorts){
		int minus;
		int index = 0;
		short val_hi;
		short val_lo;
		short val;
		
		if (shorts.length * 2 == bytes.length){
			for (int i = 0; i < bytes.length; i=i+2){
				minus = 1;
				// sign-magnitude: the top bit of the high byte marks a negative value
				if (bytes[i] < 0) {
					minus = -1;
					bytes[i] = (byte) (bytes[i] & 0x7F);
				}
				
				val_hi = (short) (bytes[i]<<8); 
				val_lo = (short) (bytes[i+1] & 0xFF);
				
				val = (short) ((val_hi | val_lo) * minus);
				
				shorts[index] = val;
				index++;

			}
		}
		else System.out.println("ConvertByteToShortBuffer() -> invalid buffers size");
		
	}
	
	public void ConvertByteToShortBuffer_new(byte[] bytes, short[] shorts){
		
		if (shorts.length * 2 == bytes.length){
			for (int i = 0; i < shorts.length; i++){
				
				/*
				 * i * 2; index to byte[] is shorts' index x 2
				 * */
				shorts[i] = (short) (bytes[i*2]<<8);
				// The 0xff mask stops the low byte's sign extension from overwriting the high
				// byte: {0xFF, 0xFB} gives -5.
				shorts[i] |= 0xff & bytes[(i * 2) + 1];
			}
		}
		else System.out.println("ConvertByteToShortBuffer_new() -> invalid buffers size");
				
		
	}
	
	public void ConvertShortToByteBuffer_new(short[] shorts, byte[] bytes){
		if (shorts.length * 2 == bytes.length){
			for(int i = 0; i < shorts.length; i++){
				
				bytes[i * 2] = (byte) (shorts[i] >> 8);
				bytes[i*2+1] = (byte) (shorts[i] & 0xFF);
			}
		}
		else System.out.println("ConvertShortToByteBuffer_new() -> invalid buffers size");
	}
	
	/**
	 * Writes -5 as {0x80, 0x05} and leaves the caller's shorts holding magnitudes; -32768 stays
	 * negative when negated and comes out as {0x80, 0x00}.
	 */
	public void ConvertShortToByteBuffer_old(short[] shorts, byte[] bytes){
		
		int minus;
		
		if (shorts.length * 2 == bytes.length){
			for (int i = 0; i < shorts.length; i++){
				minus = 1;
				if (shorts[i] < 0) {
					minus = -1;
					shorts[i] = (short) (-1 * shorts[i]);
				}
				
				bytes[i*2] = (byte) (shorts[i] >> 8); //<-- high byte of the short
				bytes[i*2+1] = (byte) (shorts[i] & 0xFF); //<-- low byte of the short
				// sign-magnitude: the top bit of the high byte marks a negative value
				if (minus  == -1) bytes[i*2] = (byte) (bytes[i*2] | 0x80); 
			}
			
		}
		else System.out.println("ConvertShortToByteBuffer() -> invalid buffers size");
		
	}
	
	public abstract void Start();
	public abstract void Stop();
	public abstract void Read();
	public abstract void Write(Message message);

	// the socket's thread, started by Start
	@Override
	public void run(){
		while (is_running) Read();
	}

	@Override
	public void AddObserver(ObserverObject o){
		observers.add(o);
	}

	@Override
	public void RemoveObserver(ObserverObject o){
		// ArrayList.remove drops only the first equal entry, so an observer added twice stays
		// registered once.
		observers.remove(o);
	}

	@Override
	public void NotifyObservers(){
		for (ObserverObject o: observers) o.ProcessEvent();
	}

	@Override
	public void NotifyObservers(String arg){
		for (ObserverObject o: observers) o.ProcessEvent(arg);
	}

	@Override
	public void NotifyObservers(Message msg){
		for (ObserverObject o: observers) o.ProcessEvent(msg);
	}

}
