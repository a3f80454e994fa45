/*
 * Turns the raw readings of one monitored parameter of a card into alarm state changes; the card
 * sits in a rack at a given IP address. The constructor parses a display name and an optional
 * multiplier out of the setting string. LoadSettings then reads limits from a settings file, and
 * when no line matches it falls back to GetAlarmNameFromDefaultAlarmsFiles for a name.
 * SetMonitoringParams can also supply the limits. After setValue stores a decoded reading,
 * CheckMonitoringParams tests it against an analog range or a discrete invalid value and keeps
 * is_alarm_now and is_first_time_checked across calls. On each change it sends a message to GUI
 * observers, a journal record and, when enabled, a trap through the rack.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.snmp4j.smi.IpAddress;

public class ProflexSetting {
	
	/**
	 * Opened as a relative path, so the file is looked for in the process's working directory; the
	 * DEFAULT_BLOCKS_ALARMS folder is found the same way.
	 */
	private final String DEFAULT_MONITORING_SETTINGS_FILENAME = "core_monitoring_settings.conf";
	
	/**
	 * dialog receives log lines and network records. rack sends GUI messages and traps and
	 * supplies its name and four IP words. card supplies the code used for default names and the
	 * name written into journal records.
	 */
	MainDialog dialog;
	ProflexRack rack;
	ProflexCard card;
    /**
     * Text form of ipAddress, made once in the constructor. It is compared with the bracketed
     * section headers of the settings file and written into logs and journal records.
     */
    private String ip_string;
	IpAddress    ipAddress;
	/**
	 * Holds optional marker characters, the name, an optional [multiplier] and a ',' or ';'
	 * separator. In discrete mode a leading '$' also selects bit-0 reading.
	 */
	String       setting_string;
	String       name;
	/**
	 * Together with setting_number this selects a line of the settings file, and it fills message
	 * word 6 and journal records.
	 */
	short        slot;
	/**
	 * Compared with file_block_code; the two must be equal before either check method does
	 * anything.
	 */
	long         card_code;
	
	int          setting_number;
	/**
	 * Holds the reading as decoded by setValue, not the raw word, so readings with bit 0x4000 set
	 * are already negative here. It starts at 0.
	 */
	short        value;
	/**
	 * Taken from the first bracketed part of the setting string, or 1.0 when there is none or it
	 * fails to parse. This class uses it only to compute multiplied_value.
	 */
	float        multiplier;
	float        multiplied_value;
	
	/**
	 * Becomes true only when LoadSettings finds a matching line, even when that line leaves the
	 * setting inactive.
	 */
	boolean      isLoaded;
	/**
	 * Set once a first OFF or ON has been reported. SetMonitoringParams clears it when it
	 * deactivates the setting, so the next active check reports its state again even when that
	 * state is OFF.
	 */
	boolean      is_first_time_checked;
	
	/**
	 * A value of 1 selects the analog range check in both check methods; any other value selects
	 * the discrete comparison with invalidValue.
	 */
	short        checking_flag = 0;
	/**
	 * lowerLim and upperLim bound an inclusive range. If lowerLim is above upperLim no reading
	 * falls inside, so an active analog setting always reports ON.
	 */
	short        lowerLim      = 0;
	short        upperLim      = 0;
	/**
	 * In discrete mode a reading equal to this value means alarm ON, and any other reading means
	 * OFF.
	 */
	short        invalidValue  = 0;
	/**
	 * Zero disables both check methods. LoadSettings also forces it to zero when the stored block
	 * code differs from card_code.
	 */
	short        isActive      = 0;
	short        isSendTrap    = 0;
	/**
	 * Row index carried in message word 12 and in journal records; this class only passes it
	 * along.
	 */
	short        gui_table_line_index = 0;
	/**
	 * Block code stored with the limits; checks run only while it equals card_code.
	 */
	long         file_block_code      = 0;
	
	/**
	 * Last state reported by CheckMonitoringParams. ON and OFF records go out only when it
	 * changes, apart from one initial OFF that is_first_time_checked allows.
	 */
	boolean      is_alarm_now;
	
	/**
	 * A null ip throws at ipAddress.toString(), before either try block, so construction fails.
	 * Parse errors after that point are only logged. Example: "#Temp[0.1];" gives multiplier 0.1
	 * and name "Temp".
	 */
	public ProflexSetting(MainDialog dialog, ProflexRack rack, ProflexCard card, IpAddress ip, short slot, int setting_num, String setting_str, long card_code)
	{
		this.dialog         = dialog;
		this.rack           = rack;
		this.card           = card;
		this.ipAddress      = ip;
		this.ip_string      = ipAddress.toString();
		this.slot           = slot;
		this.card_code      = card_code;
		this.isLoaded        = false;
		this.setting_number  = setting_num;
		this.setting_string  = setting_str;
		this.value           = 0;
		this.multiplier      = (float)1.0;
		// value is still 0 here, so multiplied_value starts at 0 whatever the multiplier is.
		this.multiplied_value = value * multiplier;
		this.is_alarm_now     = false;
		this.is_first_time_checked = false;
		
		int i, j;
		
		try{
			// Only the first '[' is considered. The text up to the next ']' must parse as a float;
			// otherwise the exception is logged and multiplier stays 1.0. A '[' with no closing
			// ']' also leaves 1.0.
			for(i=0; i < setting_str.length(); i++)
			{
				if(setting_str.charAt(i) == '[')
				{
					for(j=i; j < setting_str.length();j++)
					{
						if(setting_str.charAt(j) == ']')
						{
							String multiplier_string;
							multiplier_string = setting_str.substring(i+1,j);
							this.multiplier = Float.parseFloat(multiplier_string);
							this.multiplied_value = value * multiplier;
							break;
						}
					}
					// Ends the outer scan after the first '[', whether or not a ']' followed it.
					break;
				}
			}
		}catch(Exception e){
			System.out.println("ProflexSetting.ProflexSetting(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.ProflexSetting(): " + e);
		}
		
		try{
			// A string of two characters or fewer leaves name null, and so does a longer string
			// with no '[', ',' or ';'.
			if(setting_str.length() > 2){
			
			int index     = 0;
			int left_pos  = 0;
			int right_pos = 0;
			
			// skip the leading type markers
			for(index=0; index < 2; index++)
			{
				// At most the first two characters are counted as markers, and a ',' or ';' among
				// them stops the count. Example: "$~Bit;" gives left_pos 2 and name "Bit". In
				// "#;x" the ';' at index 1 ends the count with left_pos 1, and the name scan also
				// stops at index 1, so left_pos equals right_pos and name becomes "none".
				if((setting_str.charAt(index) == '#')||(setting_str.charAt(index) == '$')||(setting_str.charAt(index) == '~')||(setting_str.charAt(index) == '|')||(setting_str.charAt(index) == '%'))
				{
					left_pos++;
				}
				if((setting_str.charAt(index) == ',')||(setting_str.charAt(index) == ';')){
					break;}
			}
			
			// The name ends at the first '[', ',' or ';' anywhere in the string, so a name cannot
			// contain any of these characters.
			for(index=0; index < setting_str.length(); index++)
			{
				if((setting_str.charAt(index) == '[')||(setting_str.charAt(index) == ',')||(setting_str.charAt(index) == ';'))
				{
					right_pos = index;
					if(left_pos < right_pos) this.name = setting_str.substring(left_pos,right_pos);
					else this.name = "none";
					break;
				}
			}
			}
			
		}catch(Exception e){
			System.out.println("ProflexSetting.ProflexSetting(): get setting name (" + this.setting_string + ")  " + e);
			this.dialog.AddLogRecord("ProflexSetting.ProflexSetting(): get setting name (" + this.setting_string + ")" + e);}
		
	}
	
	/**
	 * Scans the settings file for a header equal to ip_string, then for a line whose first two
	 * fields are this slot and setting number. A match copies the ten fields and returns without
	 * looking up a default name. Reaching the end of the file, an empty line or the next header
	 * calls GetAlarmNameFromDefaultAlarmsFiles instead. A missing file throws
	 * FileNotFoundException, which is logged, and then no default name lookup happens.
	 */
	public void LoadSettings()
	{
		try{
			FileReader fileReader = new FileReader(DEFAULT_MONITORING_SETTINGS_FILENAME);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			
			String s, s_block;
			String[] splitted;
			String string_in_file = "";
			int [] params_array = null;
			int i = 0;
			
			while((s = bufferedReader.readLine()) != null){
				// An empty line before the matching section stops the whole scan as if the file
				// ended there, and the default name lookup still runs.
				if(!(s.length() > 0)) break;
				if((s.charAt(0)=='[')&&(s.charAt(s.length()-1)==']')){
					// Spaces are removed before the brackets are stripped, so spaces inside a
					// header do not affect the match.
					s = s.replaceAll(" ", "");
					string_in_file = s.substring(1, s.length()-1);
					if(string_in_file.equals(this.ip_string)){
						while((s_block = bufferedReader.readLine()) != null){
							// Reaching the next header ends the search for this IP. The default
							// names are looked up, as when the section ends the file.
							if((s_block.charAt(0)=='[')&&(s_block.charAt(s_block.length()-1)==']')) { fileReader.close(); this.GetAlarmNameFromDefaultAlarmsFiles(); return; }
							s_block = s_block.replaceAll(" ", "");
							// Field order is: slot; setting number; checking flag; lower limit;
							// upper limit; invalid value; active; send trap; GUI table line; block
							// code. Fields past the tenth are ignored.
							splitted = s_block.split(";");
							params_array = new int[10];
							// A line with fewer than ten fields or a non-integer field throws, and
							// so does an empty line inside the section. The catch logs it, and
							// loading stops with the current values kept.
							for(i=0; i<10 ; i++)
							{
								// Integer.parseInt rejects block codes above 2147483647, so such a
								// line throws and ends loading.
								params_array[i] = Integer.parseInt(splitted[i]);
								if(splitted[i] == "0") params_array[i] = 0;
							}
							// Lines for other slots or settings in the same section are parsed and
							// then skipped.
							if((params_array[0]==this.slot)&&(params_array[1] == this.setting_number))
							{
								this.isLoaded = true;
								// The (short) casts keep only the low 16 bits, so for example a
								// stored 70000 becomes 4464.
								this.checking_flag   = (short)params_array[2];
								this.lowerLim        = (short)params_array[3];
								this.upperLim        = (short)params_array[4];
								this.invalidValue    = (short)params_array[5];
								this.isActive        = (short)params_array[6];
								this.isSendTrap      = (short)params_array[7];
								this.gui_table_line_index = (short)params_array[8];
								this.file_block_code = params_array[9];
								
								// A line saved for a different block code still marks the setting
								// loaded but keeps it inactive, so neither check method reacts to
								// it.
								if(this.file_block_code != this.card_code) this.isActive = 0;
								
								fileReader.close();
								return;
							}
						}
					}
				}
			}
			
			fileReader.close();

			// Reached when the file ends, or an empty line ends the scan, without a matching line.
			this.GetAlarmNameFromDefaultAlarmsFiles();
			
		}catch(Exception e){
			System.out.println("ProflexSetting.LoadSettings(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.LoadSettings(): " + e);
		}
	}
	
	/**
	 * Looks in DEFAULT_BLOCKS_ALARMS for the file named after card.code and, from the line whose
	 * second field equals setting_number, takes the first field as name. Only name changes. It
	 * keeps the value the constructor gave it when the code is 0, no file name matches or no line
	 * matches. If the folder does not exist, listFiles returns null and the exception raised at
	 * its length is logged.
	 */
	public void GetAlarmNameFromDefaultAlarmsFiles()
	{
		try{
		int i, j, k;
		File folder = new File("DEFAULT_BLOCKS_ALARMS");
		File[] listOfFiles = folder.listFiles();
		String file_name;
		String str_val    = null; //hex
        String code       = null;
        
        String fileLine      ;
		String[] splitted_array;
		int file_setting_number;
		
		// A zero code, or one needing more than eight hex digits, returns at the first entry. An
		// empty folder ends the loop without reading anything.
		for(i=0; i < listOfFiles.length; i++)
		{
			file_name = listOfFiles[i].getName();
			// Uses the code held by card rather than the card_code passed to the constructor.
			long code_l = this.card.code;
			if(code_l == 0) return;
        	// expected file name: "F" + zero-padded hex block code + "_A.txt"
        	k = 0;
        	code = "F";
        	// Long.toHexString treats a negative code as unsigned and gives 16 digits, so such
        	// codes return at the length check below.
        	str_val = Long.toHexString(code_l);
        	str_val = str_val.toUpperCase();
        	if(str_val.length() > 8) return;
        	if(str_val.length() <= 8) {
        		// Left-pads the hex digits with zeros to seven characters. For example 0x1A2B
        		// gives "F0001A2B_A.txt", while an eight-digit code such as 0x12345678 gets no
        		// padding and gives "F12345678_A.txt".
        		for(k=0; k < 7-str_val.length(); k++){
        			code += "0";}
        		code += str_val;
        		code += "_" + "A" + ".txt";}
        	if(code.length() < 7) k = 0;
    
		// The comparison is exact and case-sensitive, so a file whose name has lowercase hex
		// digits does not match.
		if(file_name.equals(code))
		{
			 FileInputStream fis = new FileInputStream(listOfFiles[i].getPath());
			 // Reads the file as Cp1251 text and collects lines until the end of the file or the
			 // first empty line.
			 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis,"Cp1251"));
			 String file_line = "";
			 ArrayList<String> strings = new ArrayList<String>();
 
			 try{
               while((file_line = bufferedReader.readLine()) != null)
                    {
                        if((file_line.length() > 0) == false) break;
                        strings.add(file_line);}
                fis.close();
        	}catch (IOException ex ) {
        		System.out.println("Journal.GetAlarmNameFromDefaultAlarmsFiles() -> journal file read : " + ex);
				this.dialog.AddLogRecord("Journal.GetAlarmNameFromDefaultAlarmsFiles() -> journal file read : " + ex);
        	} finally {
        		try { bufferedReader.close(); } 
        		catch ( IOException ex ) {
        			System.out.println("Journal.GetAlarmNameFromDefaultAlarmsFiles() -> journal file close : " + ex);
        			this.dialog.AddLogRecord("Journal.GetAlarmNameFromDefaultAlarmsFiles() -> journal file close : " + ex);}
        		try { fis.close(); }
        		catch ( IOException ex ) {
        			System.out.println("Journal.GetAlarmNameFromDefaultAlarmsFiles() -> journal file close : " + ex);
        			this.dialog.AddLogRecord("Journal.GetAlarmNameFromDefaultAlarmsFiles() -> journal file close : " + ex);}
        	}
        	 
        	 // Every line is checked, so a later line with the same setting number overrides an
        	 // earlier one. A line with no second field, or a non-integer one, throws. The outer
        	 // catch logs it, and name keeps whatever the last matching line before it set.
        	 for(j=0; j < strings.size(); j++)
             {
        		 fileLine = strings.get(j);
        		 // Removing spaces also removes them from names, so "Low Level" becomes
        		 // "LowLevel".
        		 fileLine = fileLine.replace(" ", "");
        		 splitted_array = fileLine.split(";");
        		 k = 0;
        		 file_setting_number = Integer.parseInt(splitted_array[1]);
         		 if(splitted_array[1] == "0") file_setting_number = 0;
        		 for(k=0; k < splitted_array.length; k++)
        		 {
            		 if(file_setting_number==this.setting_number)
            		 {
            			 this.name = splitted_array[0];
            			 break;
            		 }
        		 }
             }
			 
			// Returns after the first file whose name matches; the remaining entries are not
			// examined.
			return;
		}}
		
		}catch (Exception e){
			System.out.println("ProflexSetting.GetAlarmNameFromDefaultAlarmsFiles(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.GetAlarmNameFromDefaultAlarmsFiles(): " + e);}
	}
	
	/**
	 * Replaces all limits at once, then calls SendGUI_CurrentAlarmState and CheckMonitoringParams
	 * in that order. The first reports the state under the new limits without touching the flags;
	 * the second applies the transition rules. As a result one call can push the same state to GUI
	 * observers twice and, where enabled, send two traps.
	 */
	public void SetMonitoringParams(	short checking_flag,
										short lower_lim,
										short upper_lim,
										short invalid_value,
										short is_active,
										short is_send_trap,
										short gui_table_line_index,
										long block_code
						)
	{
		try{
			this.checking_flag        = checking_flag;
			this.lowerLim             = lower_lim;
			this.upperLim             = upper_lim;
			this.invalidValue         = invalid_value;
			this.isActive             = is_active;
			// Deactivating clears is_alarm_now without an OFF message or a journal record.
			// Clearing is_first_time_checked makes the next active check report its state again.
			if((this.is_alarm_now == true)&&(this.isActive==0)) this.is_alarm_now = false;
			if(this.isActive==0) this.is_first_time_checked = false;
			this.isSendTrap           = is_send_trap;
			this.gui_table_line_index = gui_table_line_index;
			this.file_block_code      = block_code;
			
			this.SendGUI_CurrentAlarmState();
			this.CheckMonitoringParams();
			
		}catch(Exception e){
			System.out.println("ProflexSetting.SetMonitoringParams(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.SetMonitoringParams(): " + e);
		}
	}
	
	/**
	 * Builds "timestamp = STATE; name; table line; ip; rack name; slot; card code; card name; "
	 * and hands it to dialog and to the rack's GUI observers. Type 1 writes ALARM_ON and type 2
	 * writes ALARM_OFF. Any other type is logged, and the record is still sent with no state word.
	 */
	public void AddJournalRecord(int alarm_type)
	{
		try{
			String full_str = " = "; 
			
			switch (alarm_type){
			case 1 :   {  full_str += "ALARM_ON; ";  break;}
			case 2 :   {  full_str += "ALARM_OFF; "; break;}
			default:
				System.out.println("ProflexSetting.AddJournalRecord(): INVALID ALARM TYPE");
				this.dialog.AddLogRecord("ProflexSetting.AddJournalRecord(): INVALID ALARM TYPE");
				break;
			}
			
			// A setting numbered 0 is journalled as INPUT. Its name stays, so its discrete check
			// keeps reading its own bit.
			String journal_name = this.name;
			if(this.setting_number < 1) journal_name = "INPUT";
			
			full_str += journal_name + "; ";
			full_str += this.gui_table_line_index + "; ";
			full_str += this.ip_string + "; ";
			full_str += rack.rack_name + "; ";
			full_str += String.valueOf(this.slot) + "; ";
			full_str += String.valueOf(this.card_code) + "; ";
			full_str += card.name + "; ";
			
			// The timestamp uses the local clock and default time zone, to the millisecond, and is
			// placed before " = ".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		    Date date = new Date();
		    String date_str = sdf.format(date);
		    
		    full_str = date_str + full_str;
			
			// The same string goes to both destinations, so the network record and the GUI journal
			// always agree.
			dialog.AddNetworkRecord(full_str);
			rack.SendGuiObservers_NewJournalRecord(full_str);
			
		}catch(Exception e){
			System.out.println("ProflexSetting.AddJournalRecord(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.AddJournalRecord(): " + e);}
	}
	
	/**
	 * Compares the current value with the limits and reports only changes of alarm state. OFF is
	 * reported when is_alarm_now was true, or once on the first check after activation; ON is
	 * reported when is_alarm_now was false. Real changes add a journal record, but the initial OFF
	 * does not. Every report goes to GUI observers, and also out as a trap when isSendTrap is
	 * positive. Nothing happens while isActive is 0 or the block codes differ.
	 */
	public void CheckMonitoringParams()
	{
		try{
			
			short no_check_bit = 0;
			short discrete_value = 0;
			short signed_value = 0;
			short adapted_value = 0;
			
			if((this.isActive != 0)&&(this.file_block_code == this.card_code)){
				
				short [] card_code_byte = new short[4];
				
				// Splits the block code big-endian into four values for message words 13 to 16;
				// for example 0x12345678 gives 0x12, 0x34, 0x56 and 0x78. The top value is not
				// masked, so after the cast it holds bits 24 to 39 of the code.
				card_code_byte[0]   = (short)(this.file_block_code >> 24);
				card_code_byte[1]   = (short)((this.file_block_code >> 16) & 0x00FF);
				card_code_byte[2]   = (short)((this.file_block_code >> 8) & 0x00FF);
				card_code_byte[3]   = (short)(this.file_block_code & 0x00FF);
				
				if( this.checking_flag == 1 ){ /// ------------------------------- ANALOG
					
					adapted_value = this.value;
					// The compound shifts are done in int and cast back to short, so this
					// sign-extends from bit 14, as setValue does. For example, 0x4000 becomes 0x8000
					// and then -16384, while 10000 and -1 stay as they are. The limits are compared
					// against this result, but message slot 11 still carries the raw value.
					adapted_value <<= 1;
					adapted_value >>= 1;
					
					// Both limits are inclusive. For example, with limits 10 and 20, readings of
					// 10 and 20 are OFF and 21 is ON.
					if((adapted_value >= this.lowerLim)&&(adapted_value <= this.upperLim)){
						
						if(this.is_alarm_now == true){
							this.is_alarm_now = false;
							
							Message message = new Message();
							// Body words 0 and 1 are 16 and 91 in OFF messages and 16 and 90 in ON
							// messages. The remaining words carry the rack's four IP words, slot,
							// setting number, flag, both limits, the reading, the table line and
							// the four code values.
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)91);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, this.value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
					        
							// The same message object is passed to GUI observers and, below, to
							// Send_Trap.
							rack.SendGuiObservers_Alarm(message);
					        
							System.out.println("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							// The journal record is written only for this real ON-to-OFF change.
							this.AddJournalRecord(2);
							
							if(this.isSendTrap > 0){
								rack.Send_Trap(message);
							}
						}
						else{
							// With no alarm active, this branch does anything only once after
							// activation. It reports OFF so GUI observers get an initial state,
							// and adds no journal record.
							if(this.is_first_time_checked == false){
								this.is_alarm_now = false;
								this.is_first_time_checked = true;
								Message message = new Message();
								message.SetToBody(0, (short)16);
								message.SetToBody(1, (short)91);
								message.SetToBody(2, rack.ipAddress_short[0]);
								message.SetToBody(3, rack.ipAddress_short[1]);
								message.SetToBody(4, rack.ipAddress_short[2]);
								message.SetToBody(5, rack.ipAddress_short[3]);
								message.SetToBody(6, this.slot);
								message.SetToBody(7, (short)this.setting_number);
								message.SetToBody(8, this.checking_flag);
								message.SetToBody(9, this.lowerLim);
								message.SetToBody(10, this.upperLim);
								message.SetToBody(11, this.value);
								message.SetToBody(12, this.gui_table_line_index);
								message.SetToBody(13, card_code_byte[0]);
								message.SetToBody(14, card_code_byte[1]);
								message.SetToBody(15, card_code_byte[2]);
								message.SetToBody(16, card_code_byte[3]);
								
								rack.SendGuiObservers_Alarm(message);
						        
								System.out.println("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
					    				"slot = " + this.slot + ", " +
					    				"card_code = " + this.file_block_code + ", " +
					    				"setting_num = " + this.setting_number + ", " +
					    				"current_value = " + this.value + "  (" +
					    				"checking_flag = " + this.checking_flag + ", " +
					    				"lower_lim = " + this.lowerLim + ", " +
					    				"upper_lim = " + this.upperLim + ", " +
					    				"invalid_val = " + this.invalidValue + ", " +
					    				"is_active = " + this.isActive + ", " +
					    				"b_send_trap = " + this.isSendTrap + ", " +
					    				"gui_table_line_index = " + this.gui_table_line_index + ")");
								
								dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
					    				"slot = " + this.slot + ", " +
					    				"card_code = " + this.file_block_code + ", " +
					    				"setting_num = " + this.setting_number + ", " +
					    				"current_value = " + this.value + "  (" +
					    				"checking_flag = " + this.checking_flag + ", " +
					    				"lower_lim = " + this.lowerLim + ", " +
					    				"upper_lim = " + this.upperLim + ", " +
					    				"invalid_val = " + this.invalidValue + ", " +
					    				"is_active = " + this.isActive + ", " +
					    				"b_send_trap = " + this.isSendTrap + ", " +
					    				"gui_table_line_index = " + this.gui_table_line_index + ")");
								
								if(this.isSendTrap > 0){
									rack.Send_Trap(message);
								}
							}
						}
						// Returns here, so the discrete branch below never runs for an analog
						// setting.
						return; //  = OFF
					}
					else{               // outside the interval -> ON
						// An alarm that is already active sends nothing, so a reading that stays
						// out of range produces a single ON report.
						if(this.is_alarm_now == false){
							this.is_alarm_now = true;
							if(this.is_first_time_checked == false) this.is_first_time_checked = true;
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)90);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, this.value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
							
							rack.SendGuiObservers_Alarm(message);
					        
							System.out.println("ProflexSetting.CheckMonitoringParams(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							this.AddJournalRecord(1);
							
							if(this.isSendTrap > 0){
								rack.Send_Trap(message);
							}
						}
						return;
					}
					
					
					
				}
				
				else{                      /// ------------------------------- DISCRETE
					
					if(this.setting_number == 0){
						no_check_bit = (short)(this.value & 0x20);        // bit 0x20 set: no check
						// A set no-check bit returns before any message is built, and is_alarm_now
						// keeps its last value.
						if(no_check_bit > 0){
							return;
						}      
						
						// Setting 0 packs four flags into one word: REF is bit 0x01, INPUT 0x02,
						// FREEZE 0x04 and BARS 0x08. If name matches none of them, discrete_value stays 0
						// and is mapped to 2 below.
						if("INPUT".equals(this.name)){ discrete_value = (short)(this.value & 0x02); discrete_value >>= 1;}
						if("REF".equals(this.name)  )  discrete_value = (short)(this.value & 0x01);
						if("FREEZE".equals(this.name)){discrete_value = (short)(this.value & 0x04); discrete_value >>= 2;}
						if("BARS".equals(this.name) ){ discrete_value = (short)(this.value & 0x08); discrete_value >>= 3;}
						
						// A set bit maps to 1 and a clear bit to 2, so for these flags
						// invalidValue is compared with 1 or 2, never 0. Example: with name
						// "INPUT", value 0x02 gives 1 and value 0x00 gives 2.
						if(discrete_value == 0) discrete_value = 2;
						else           discrete_value = 1;
					}
					else{
						// For '$' settings only bit 0 matters, so discrete_value is 0 or 1. An
						// empty setting_string throws here, and the catch logs it.
						if(this.setting_string.charAt(0) == '$') discrete_value = (short)(this.value & 0x01);
						else{
							// This is the same sign extension as in the analog branch. The result
							// is compared with invalidValue directly.
							signed_value = this.value;
							signed_value <<= 1;
							signed_value >>= 1;
							discrete_value = signed_value;}}

					// A reading that differs from invalidValue is OFF and an equal one is ON.
					// Message word 11 and the log lines carry discrete_value rather than the raw
					// reading.
					if(discrete_value != this.invalidValue){
						
						if(this.is_alarm_now == true){
							this.is_alarm_now = false;
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)91);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, discrete_value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
					        
							rack.SendGuiObservers_Alarm(message);
					        
							System.out.println("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							// As in the analog branch, only the ON-to-OFF change is journalled.
							this.AddJournalRecord(2);
							
							if(this.isSendTrap > 0){
								rack.Send_Trap(message);
							}
						}
						else{
							// Same single initial OFF report as in the analog branch, without a
							// journal record.
							if(this.is_first_time_checked == false){
								this.is_alarm_now = false;
								this.is_first_time_checked = true;
								Message message = new Message();
								message.SetToBody(0, (short)16);
								message.SetToBody(1, (short)91);
								message.SetToBody(2, rack.ipAddress_short[0]);
								message.SetToBody(3, rack.ipAddress_short[1]);
								message.SetToBody(4, rack.ipAddress_short[2]);
								message.SetToBody(5, rack.ipAddress_short[3]);
								message.SetToBody(6, this.slot);
								message.SetToBody(7, (short)this.setting_number);
								message.SetToBody(8, this.checking_flag);
								message.SetToBody(9, this.lowerLim);
								message.SetToBody(10, this.upperLim);
								message.SetToBody(11, discrete_value);
								message.SetToBody(12, this.gui_table_line_index);
								message.SetToBody(13, card_code_byte[0]);
								message.SetToBody(14, card_code_byte[1]);
								message.SetToBody(15, card_code_byte[2]);
								message.SetToBody(16, card_code_byte[3]);
								
								rack.SendGuiObservers_Alarm(message);
						        
								System.out.println("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
					    				"slot = " + this.slot + ", " +
					    				"card_code = " + this.file_block_code + ", " +
					    				"setting_num = " + this.setting_number + ", " +
					    				"current_value = " + discrete_value + "  (" +
					    				"checking_flag = " + this.checking_flag + ", " +
					    				"lower_lim = " + this.lowerLim + ", " +
					    				"upper_lim = " + this.upperLim + ", " +
					    				"invalid_val = " + this.invalidValue + ", " +
					    				"is_active = " + this.isActive + ", " +
					    				"b_send_trap = " + this.isSendTrap + ", " +
					    				"gui_table_line_index = " + this.gui_table_line_index + ")");
								dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
					    				"slot = " + this.slot + ", " +
					    				"card_code = " + this.file_block_code + ", " +
					    				"setting_num = " + this.setting_number + ", " +
					    				"current_value = " + discrete_value + "  (" +
					    				"checking_flag = " + this.checking_flag + ", " +
					    				"lower_lim = " + this.lowerLim + ", " +
					    				"upper_lim = " + this.upperLim + ", " +
					    				"invalid_val = " + this.invalidValue + ", " +
					    				"is_active = " + this.isActive + ", " +
					    				"b_send_trap = " + this.isSendTrap + ", " +
					    				"gui_table_line_index = " + this.gui_table_line_index + ")");
								
								if(this.isSendTrap > 0){
									rack.Send_Trap(message);
								}
							}
						}
						return; //  = OFF
					}
					else{               // == INVALID VALUE -> ON
						// Same rule as the analog ON: the report, journal record and trap go out
						// only on the change from OFF.
						if(this.is_alarm_now == false){
							if(this.is_first_time_checked == false){
								this.is_first_time_checked = true;
							}
							this.is_alarm_now = true;
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)90);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, discrete_value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
							
							rack.SendGuiObservers_Alarm(message);
					        
							System.out.println("ProflexSetting.CheckMonitoringParams(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							this.AddJournalRecord(1);
							
							if(this.isSendTrap > 0){
								rack.Send_Trap(message);
							}
						}
						return;
					}
				}
			}
			
		}catch(Exception e){
			System.out.println("ProflexSetting.CheckMonitoringParams(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.CheckMonitoringParams(): " + e);
		}
	}
	
	/**
	 * Pushes the current state once without touching is_alarm_now or the journal. It uses the same
	 * activity and block-code gate as CheckMonitoringParams, and sends a trap only when isSendTrap
	 * is positive, as it does.
	 */
	public void SendGUI_CurrentAlarmState()
	{
		try{
			
			short no_check_bit = 0;
			short discrete_value = 0;
			short signed_value = 0;
			short adapted_value = 0;
			
			// Same gate as CheckMonitoringParams, so an inactive setting or mismatched block code
			// sends nothing.
			if((this.isActive != 0)&&(this.file_block_code == this.card_code)){
				
				short [] card_code_byte = new short[4];
				
				card_code_byte[0]   = (short)(this.file_block_code >> 24);
				card_code_byte[1]   = (short)((this.file_block_code >> 16) & 0x00FF);
				card_code_byte[2]   = (short)((this.file_block_code >> 8) & 0x00FF);
				card_code_byte[3]   = (short)(this.file_block_code & 0x00FF);
				
				if( this.checking_flag == 1 ){ /// ------------------------------- ANALOG
					
					adapted_value = this.value;
					adapted_value <<= 1;
					adapted_value >>= 1;
					
					// Unlike CheckMonitoringParams, each branch here sends whatever is_alarm_now
					// holds, and the trap goes out before the log lines.
					if((adapted_value >= this.lowerLim)&&(adapted_value <= this.upperLim)){
						
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)91);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, this.value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
					        
							rack.SendGuiObservers_Alarm(message);
							if(this.isSendTrap > 0) rack.Send_Trap(message);
					        
							System.out.println("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							dialog.AddLogRecord("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
						
						return; //  = OFF
					}
					else{               // outside the interval -> ON
						
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)90);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, this.value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
							
							rack.SendGuiObservers_Alarm(message);
							if(this.isSendTrap > 0) rack.Send_Trap(message);
					        
							System.out.println("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							
							dialog.AddLogRecord("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + this.value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
						
						return;
					}
					
					
					
				}
				
				else{                      /// ------------------------------- DISCRETE
					
					// Decodes setting 0 the same way CheckMonitoringParams does, including the
					// early return on bit 0x20 and the 1/2 mapping.
					if(this.setting_number == 0){
						no_check_bit = (short)(this.value & 0x20);        // bit 0x20 set: no check
						if(no_check_bit > 0){
							return;
						}      
						
						if("INPUT".equals(this.name)){ discrete_value = (short)(this.value & 0x02); discrete_value >>= 1;}
						if("REF".equals(this.name)  )  discrete_value = (short)(this.value & 0x01);
						if("FREEZE".equals(this.name)){discrete_value = (short)(this.value & 0x04); discrete_value >>= 2;}
						if("BARS".equals(this.name) ){ discrete_value = (short)(this.value & 0x08); discrete_value >>= 3;}
						
						if(discrete_value == 0) discrete_value = 2;
						else           discrete_value = 1;
					}
					else{
						// '$' settings use bit 0; other settings use the value sign-extended from
						// bit 14, as in CheckMonitoringParams.
						if(this.setting_string.charAt(0) == '$') discrete_value = (short)(this.value & 0x01);
						else{
							signed_value = this.value;
							signed_value <<= 1;
							signed_value >>= 1;
							discrete_value = signed_value;}}

					// Word 11 carries discrete_value, matching what CheckMonitoringParams would
					// send for the same reading.
					if(discrete_value != this.invalidValue){
						
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)91);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, discrete_value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
					        
							rack.SendGuiObservers_Alarm(message);
							if(this.isSendTrap > 0) rack.Send_Trap(message);
					        
							System.out.println("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							dialog.AddLogRecord("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM OFF: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
						
						return; //  = OFF
					}
					else{               // == INVALID VALUE -> ON
						
							Message message = new Message();
							message.SetToBody(0, (short)16);
							message.SetToBody(1, (short)90);
							message.SetToBody(2, rack.ipAddress_short[0]);
							message.SetToBody(3, rack.ipAddress_short[1]);
							message.SetToBody(4, rack.ipAddress_short[2]);
							message.SetToBody(5, rack.ipAddress_short[3]);
							message.SetToBody(6, this.slot);
							message.SetToBody(7, (short)this.setting_number);
							message.SetToBody(8, this.checking_flag);
							message.SetToBody(9, this.lowerLim);
							message.SetToBody(10, this.upperLim);
							message.SetToBody(11, discrete_value);
							message.SetToBody(12, this.gui_table_line_index);
							message.SetToBody(13, card_code_byte[0]);
							message.SetToBody(14, card_code_byte[1]);
							message.SetToBody(15, card_code_byte[2]);
							message.SetToBody(16, card_code_byte[3]);
							
							rack.SendGuiObservers_Alarm(message);
							if(this.isSendTrap > 0) rack.Send_Trap(message);
					        
							System.out.println("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
							dialog.AddLogRecord("ProflexSetting.SendGUI_CurrentAlarmState(): ALARM ON: " + "IP = " + this.ip_string + ", " +
				    				"slot = " + this.slot + ", " +
				    				"card_code = " + this.file_block_code + ", " +
				    				"setting_num = " + this.setting_number + ", " +
				    				"current_value = " + discrete_value + "  (" +
				    				"checking_flag = " + this.checking_flag + ", " +
				    				"lower_lim = " + this.lowerLim + ", " +
				    				"upper_lim = " + this.upperLim + ", " +
				    				"invalid_val = " + this.invalidValue + ", " +
				    				"is_active = " + this.isActive + ", " +
				    				"b_send_trap = " + this.isSendTrap + ", " +
				    				"gui_table_line_index = " + this.gui_table_line_index + ")");
						
						return;
					}
				}
			}
			
		}catch(Exception e){
			System.out.println("ProflexSetting.SendGUI_CurrentAlarmState(): " + e);
			this.dialog.AddLogRecord("ProflexSetting.SendGUI_CurrentAlarmState(): " + e);
		}
	}

	public short getLower_lim() {
		return this.lowerLim;
	}

	/**
	 * Changing a limit here does not run a check; the new limit takes effect at the next
	 * CheckMonitoringParams or SendGUI_CurrentAlarmState call.
	 */
	public void setLower_lim(short lower_lim) {
		this.lowerLim = lower_lim;
	}

	public short getUpper_lim() {
		return this.upperLim;
	}

	public void setUpper_lim(short upper_lim) {
		this.upperLim = upper_lim;
	}

	/**
	 * Returns the stored short; both check methods send traps only while it is positive.
	 */
	public short isbSendTrap() {
		return this.isSendTrap;
	}

	public void setbSendTrap(short b_send_trap) {
		this.isSendTrap = b_send_trap;
	}	

	/**
	 * Returns the value as decoded by setValue, not the raw word that was passed in.
	 */
	public short getValue() {
		return value;
	}
	
	/**
	 * Decodes a 14-bit two's-complement reading. When bit 0x4000 is set, the low 14 bits are
	 * negated and stored as a negative number; otherwise the word is stored as given, including
	 * any bit 0x8000. It only stores the result, so a caller must call CheckMonitoringParams to
	 * act on it. Example: 0x7FFF masks to 0x3FFF, inverts and masks to 0, adds 1 to give 1, and
	 * stores -1. 0x4000 gives 0x3FFF plus 1, which is 16384, and stores -16384.
	 */
	public void setValue(short value) {		
		short temp = 0;
		temp = (short)(value & (short)0x4000);
		// bit 0x4000 set: negative value in 14-bit two's complement
		if(temp != 0){
		temp = value; temp &= (short)0x3FFF; temp = (short)(~temp); // invert all bits
		temp &= (short)0x3FFF;      // cutting the two left digits (sign)
		temp += (short)0x0001;      // plus 1
		temp &= (short)0xFFFF;
		this.value = temp;
		// The compound multiply stays in short, and since the magnitude is at most 16384 the
		// negation cannot overflow.
		this.value *= (short)(-1);}
		else{
			this.value = value;
		}
	}
	
	
}
