/*
 * Looks up one named setting in a text file of name=value lines and keeps the text found in value.
 * The constructor used decides which of file name and section are filled, and GetSetting picks the
 * lookup from which of them are empty. Callers must run GetSetting before getValue or
 * getValue_bool, as value is null until a lookup sets it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class CoreSetting {

	/**
	 * Read by GetSetting_by_name when setting_filename is empty, resolved against the working
	 * directory.
	 */
	private final String DEFAULT_SETTINGS_FILENAME = "core_config.conf";
	
	private String name;
	private String value;
	private String setting_filename = "";
	private String setting_file_section = "";

	public CoreSetting(String name){
		this.name = name;
		this.setting_filename = "";
		this.setting_file_section = "";
	}
	
	public CoreSetting(String name, String filename){
		this.name = name;
		this.setting_filename = filename;
		this.setting_file_section = "";
	}
	
	public CoreSetting(String name, String filename, String section){
		this.name = name;
		this.setting_filename = filename;
		this.setting_file_section = section;
	}
	
	/**
	 * With name "port" and nothing else this reads the default file; with a file and a section it
	 * searches that section. An empty name, or a section without a file, matches no branch and
	 * leaves value unchanged.
	 */
	void GetSetting(){
		
		if ((!name.equals("")) && (setting_filename.equals("")) && (setting_file_section.equals(""))) GetSetting_by_name();
		else if ((!name.equals("")) && (!setting_filename.equals("")) && (setting_file_section.equals(""))) GetSetting_by_file();
		else if ((!name.equals("")) && (!setting_filename.equals("")) && (!setting_file_section.equals(""))) GetSetting_by_section();
		
	}
	
	void GetSetting_by_file(){
		
	}
	
	void GetSetting_by_section(){
		//description: there is need to get setting's value from block file,
		// for example:
		// [BLOCK NAME] -> search section name fro input parameter AND next record is setting with name same to input parameter
		// setting_name1 = setting_value1
		// setting_name2 = setting_value2
		// ....
		// spaces is deleted
		
		int pos;
		
		ArrayList<String> strings = new ArrayList<>();
		
		// Any failure, such as a missing file, is printed and swallowed, and value keeps what it
		// had.
		try{
            FileReader fileReader = new FileReader(this.setting_filename); 
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String s;
           
            try{
				// reading stops at the first empty line
				while ((s = bufferedReader.readLine()) != null){
					if (s.length() <= 0) break;
					strings.add(s);
				}
				fileReader.close();
            }
            catch(Exception e){
				System.out.println("CoreSetting.GetSetting_by_section() -> file read: " + e);
            }
            
            pos = 0;
            try{
				for(int i = 0; i < strings.size(); i++){
					s = strings.get(i);
					// List lines are never empty, since reading stopped at the first empty one, so
					// charAt(0) has a character. The header test runs before spaces are removed,
					// so "[A] " with a trailing space is not a header.
					if ((s.charAt(0) == '[') && (s.charAt(s.length()-1)) == ']') {
						s = s.replaceAll(" ", "");
						String file_section = s.substring(1, s.length()-1); // get section name
						if (file_section.equals(this.setting_file_section)){ // if section name is same to search section name...
							try{
								for (int j = i + 1; j < strings.size(); j++){
									String s_line = strings.get(j);
									if ((s_line.charAt(0) == '[') && (s_line.charAt(s_line.length()-1) == ']')) {
										// next section reached, setting not found
										this.value = "";
										return;
									}
									s_line = s_line.replaceAll(" ", "");
									// The line must start with the name and '=', so name "port"
									// does not match "port2=5".
									if (s_line.startsWith(this.name + "=")){
										// found section name record AND searching record
										pos = 0;
										// startsWith has already shown an '=' follows the name, so
										// this stops there and the value is the rest: with name
										// "a", "a = b=c" gives "b=c".
										for (int k = 0; k < s_line.length(); k++){
											char ch = s_line.charAt(k);
											if (ch == '=') {
												pos = k;
												break;
											}
										}
										String setting_value = s_line.substring(pos+1, s_line.length());
										this.value = setting_value;
										return;
									}
								}
								// The section ran to the end of the list without a match; unlike
								// reaching the next header, value is left unchanged here.
								return;
							}
							catch(Exception e){
								System.out.println("GUI.WriteMonitoringSetting() -> file strings record searching: " + e);
								return;
							}
						}
					}
				}
            }
            catch(Exception e){
				System.out.println("GUI.WriteMonitoringSetting() -> file strings block searching: " + e);
            }
		}
		catch(Exception e){
			System.out.println("GUI.WriteMonitoringSetting() -> monitoring file read: " + e);
		}
	
	}

	
	/**
	 * Scans name=value lines up to the first empty line, spaces removed, and keeps the first
	 * matching name; a later duplicate is ignored and no match leaves value unchanged.
	 */
	void GetSetting_by_name(){
		
		try{
            FileReader fileReader;
            if (this.setting_filename.equals("")) fileReader = new FileReader(this.DEFAULT_SETTINGS_FILENAME);
            else fileReader = new FileReader(this.setting_filename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			
			String s;
			String setting_name;
			String setting_value;
			int pos;
			while ((s = bufferedReader.readLine()) != null) {
				if (s.length() <= 0) break;
				
				s = s.replaceAll(" ", "");
				// A line with no '=' leaves pos at 0, so its name is empty and matches no
				// non-empty name; "port=" gives an empty value.
				pos = 0;
				for (int i = 0; i < s.length(); i++){
					char ch = s.charAt(i);
					if (ch == '=') {
						pos = i;
						break;
					}
				}
				setting_name = s.substring(0, pos);
				setting_value = s.substring(pos+1, s.length());
				if (setting_name.equals(this.name)) {
					this.value = setting_value;
					break;
				}

			}
			fileReader.close();
		}
		catch(Exception e){
			System.out.println("CoreSetting.GetSetting(): " + e);
		}
		
	}
	
	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		this.name = name;
	}


	public String getValue() {
		return value;
	}
	
	/**
	 * Any value other than "0" is true, including "" and "false"; value must be non-null, as it is
	 * dereferenced here.
	 */
	public boolean getValue_bool(){
		if (value.equals("0")) return false;
		return true;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
}
