package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.snmp4j.smi.IpAddress;

// класс для хранения настроек плат, считанных из файла

public class ProflexCard extends RemoteObject_old implements ConfiguredObject
{
    /**
     * Fields below are set once in the constructor, except name, which LoadControlsTable fills.
     */
    MainDialog dialog;
    ProflexRack rack;
    IpAddress ipAddress;
    int code;
    short slot;
    String name = "";
    final String DEFAULT_MONITORING_SETTINGS_FILENAME = "core_monitoring_settings.conf";
    boolean bCardLoadControlsTable = false;
    ArrayList<CoreSetting> settings = new ArrayList<>();
    
    // таблица управления модулем
    public ArrayList<String> control_table_list = new ArrayList<>();
    // состояние модуля: таблица состояний
    public short[] state_table;
    /**
     * Expected length of the state table a card reports: 2*N+1 for N switches. SetStateTable
     * ignores tables of any other length.
     */
    public short state_table_length = 0;

    // список настроек карты (тумблеров)
    public ArrayList<ProflexSetting> proflexSettings = new ArrayList<>();

    /**
     * Set in the constructor only when a matching file is found in DEFAULT_BLOCKS_ALARMS.
     * RemoveOldMonitoringRecords does nothing while this is false.
     */
    boolean have_default_alarms_file = false;
    boolean show_load_tables_messages = false;

    // конструктор
    //  - получает таблицу управления;
    //  - заполняет список настроек на основании полученной таблицы.
    
    public ProflexCard(MainDialog ma, ProflexRack r, IpAddress ip, int cd,
            boolean bGetTableFromCard, short sl)
    {
        dialog = ma;
        rack = r;
        ipAddress = ip;
        bCardLoadControlsTable = bGetTableFromCard;
        code = cd;      // код карты, передается в настройки тумблеров
        slot = sl;

        control_table_list.clear();
        // Index 0 is read back at once below, so this entry must stay first in settings.
        settings.add(new CoreSetting("card_show_load_tables_messages")); // 0

        // Must run before LoadControlsTable, because show_load_tables_messages decides whether the
        // loaded table is logged.
        GetObjectConfig();
        show_load_tables_messages = settings.get(0).getValue_bool();
        
        // считываем таблицу управления из файла
        LoadControlsTable();
        
        // проверяем, есть ли файл с настройками ошибок и их действий для данной карты
        File folder = new File( "DEFAULT_BLOCKS_ALARMS" );
        File[] listOfFiles = folder.listFiles(); 
        // a missing folder lists nothing: the card has no default alarms file
        if (listOfFiles == null) listOfFiles = new File[0];
        for (File fileEntry : listOfFiles) 
        {
            if (!fileEntry.isDirectory()) 
            {
               String filename = fileEntry.getName();
               int dot_pos = filename.indexOf('.');
               String filename_no_ext = filename.substring(0, dot_pos-2);
               
               long block_code = code;
               // A zero code leaves the constructor here. The monitoring steps below are skipped
               // and state_table stays null.
               if (block_code == 0) return;

               int k = 0;
               String codestr = "F";
               // The code becomes "F" plus an upper-case hex code padded to 7 digits. For example,
               // code 0x1A3 gives "1A3", then 4 zeros, then "F00001A3".
               String str_val_dec = Long.toHexString(block_code);
               str_val_dec = str_val_dec.toUpperCase();

               // Only a negative code gets here, since the int is sign-extended to 16 hex digits.
               // With exactly 8 digits no zero is added.
               if (str_val_dec.length() > 8) return;
               if (str_val_dec.length() <= 8)
               {
                   for (k=0; k<(7-str_val_dec.length()); k++) codestr += "0";
                   codestr += str_val_dec;
               }

               // Only the first matching file counts. Its presence is what lets
               // RemoveOldMonitoringRecords run.
               if (filename_no_ext.equals(codestr))
               {
                   have_default_alarms_file = true;
                   break;
               }
            }
        }
        
        // удаляем старые записи по тумблерам в файле настроек
        RemoveOldMonitoringRecords();
        
        // считываем настройки, по которым нужно следить
        LoadMonitoringSettings();
        // The buffer is fixed at 256 whatever state_table_length is.
        state_table = new short[256];
    }
    
    /**
     * Loads every CoreSetting in turn. An exception stops the remaining ones and is only logged.
     */
    @Override
    public void GetObjectConfig()
    {
        try
        {
            for (CoreSetting s: settings)
                s.GetSetting();
        }
        catch (Exception e)
        {
            System.out.println("ProflexCard.GetObjectConfig(): " + e );
            dialog.AddLogRecord("ProflexCard.GetObjectConfig(): " + e );
        }
    }

    // метод читает файл с таблицей управления (по коду карты).
    // На основании таблицы формируется список настроек.
    public void LoadControlsTable()
    {
        // Reads BLOCKS/<name>.str in Cp1251, with the name built as in the constructor. For
        // example, code 0x1A3 reads BLOCKS/F00001A3.str. A missing file ends up in the outer
        // catch, leaving name empty and no settings.
        try
        {
            long block_code = code;
            if (block_code == 0) return;

            int k = 0;
            String filename = "F";
            String str_val_dec = Long.toHexString(block_code);
            str_val_dec = str_val_dec.toUpperCase();

            if (str_val_dec.length() > 8) return;
            if (str_val_dec.length() <= 8)
            {
                for (k=0; k<(7-str_val_dec.length()); k++) filename += "0";
                filename += str_val_dec + ".str";
            }
           
            // считываем таблицу управления
            // задаем текстовый файл для чтения
            FileInputStream fis = new FileInputStream("BLOCKS/" + filename);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "Cp1251"));

            String s;
            String s_full = "";
                        
            while ((s = br.readLine()) != null)
            {
                // Reading stops at the first empty line, so lines after it never reach
                // control_table_list.
                if (s.length()==0) break;
                control_table_list.add(s);
                s_full += s;
                s_full += ";";
            }
            fis.close();
           
            // обрезаем строку - выбираем все что после знака =
            // и раскидываем по настройкам
            try
            {
                // Line 4 holds the control table and line 1 the block name. With fewer than five
                // lines this throws, and no settings are created.
                String str_all = control_table_list.get(4);
                String str_table_only;

                str_all = str_all.replace(" ", "");
                int i = 0;
                // Only text after the first '=' is used, split on ';'. For example,
                // "CONTROL_TABLE=A;B;C" gives STATUS_LINE at 0 and settings A, B, C at 1..3.
                for (;i<str_all.length();i++)
                {
                    if (str_all.charAt(i) == '=')
                    {
                        int begin_pos = i;
                        str_table_only = str_all.substring( begin_pos+1);
                        String[] str_settings_arr;
                        str_settings_arr = str_table_only.split(";");
                        // "none" or "NONE" sets the flag, but the entries are still turned into
                        // settings.
                        if ( (str_settings_arr[0].equals("none")) || ((str_settings_arr[0].equals("NONE"))) )
                           bCardLoadControlsTable = true;
                        
                        // добавим в список настроек виртуальную настройку STATUS_Line
                        // (будет содержать выбор всех тумблеров)
                        proflexSettings.add(0, new ProflexSetting(dialog, rack, this, ipAddress, slot,
                                proflexSettings.size(), "STATUS_LINE", code));

                        // Shifted by one because position 0 is reserved for STATUS_LINE.
                        for (int j=0;j<str_settings_arr.length;j++)
                            proflexSettings.add(j+1, new ProflexSetting(dialog, rack, this, ipAddress, slot,
                                    j+1, str_settings_arr[j], code));

                        break;
                    }
                }
                // получим длину таблицы из кол-ва принятых настроек
                state_table_length = (short)(2*(proflexSettings.size()) - 1);
                // Two bytes per switch plus one status byte. For example, 3 switches give size 4
                // and length 7. The size is 0 only when line 4 has no '='; then the formula would
                // give -1.
                if (proflexSettings.size() == 0)
                {
                    // ошибка
                    state_table_length = 0;
                    System.out.println("ProflexCard: LoadControlsTable(): invalid settings list length");
                    dialog.AddLogRecord("ProflexCard: LoadControlsTable(): invalid settings list length");
                }
            }
            catch (Exception e)
            {
                System.out.println("ProflexCard: LoadControlsTable() -> create settings: " + e );
                dialog.AddLogRecord("ProflexCard: LoadControlsTable() -> create settings:: " + e);
            }

            // выбираем только название блока
            String clear_name = control_table_list.get(1);
            // If there is no '=', indexOf gives -1 and the whole line becomes the name.
            int equals_index = clear_name.indexOf('=');
            clear_name = clear_name.substring(equals_index+1);
            name = clear_name;

            if (bCardLoadControlsTable)
            {
            }

            if (show_load_tables_messages)
            {
                String str_mess = "CARD: code = " + code + ": LoadControlsTable(): ";

                for (String s1 : control_table_list)
                {
                    str_mess += s1;
                    str_mess += "\n\r";
                }

                System.out.println(str_mess);
                dialog.AddLogRecord(str_mess);
            }
        }
        catch (Exception e)
        {
            System.out.println("ProflexCard: LoadControlsTable(): " + e );
            dialog.AddLogRecord("ProflexCard: LoadControlsTable(): " + e);
        }
    }
    
    // метод обрабатывает таблицу управления
    public void ProcessControlsTable(String controls_table_str)
    {
        try
        {
            // заменяем строку таблицы управления в control_table_list
            try
            {
                // Needs at least five loaded lines, otherwise set throws and nothing is added.
                control_table_list.set(4,"CONTROL_TABLE=" + controls_table_str);
                
                String str_all = controls_table_str;
                str_all = str_all.replace(" ", "");
                String[] str_settings_arr;
                str_settings_arr = str_all.split(";");
                
                // Needs STATUS_LINE already at position 0, since clearing from 1 on an empty list
                // throws. The new switches replace the ones already in the list.
                proflexSettings.subList(1, proflexSettings.size()).clear();
                for (int j=0;j<str_settings_arr.length;j++)
                    proflexSettings.add(j+1, new ProflexSetting(dialog, rack, this, ipAddress, slot,
                            j+1, str_settings_arr[j], code));

                // получим длину таблицы из кол-ва принятых настроек
                state_table_length = (short)(2*(proflexSettings.size()) - 1);
                if (proflexSettings.size() == 0)
                {
                    // ошибка
                    state_table_length = 0;
                    System.out.println("ProflexCard: ProcessControlsTable(): invalid settings list length");
                    dialog.AddLogRecord("ProflexCard: ProcessControlsTable(): invalid settings list length");
                }
                // the new switches are watched as the constructor's are
                LoadMonitoringSettings();
            }
            catch (Exception e)
            {
                System.out.println("ProflexCard: ProcessControlsTable() -> create settings: " + e );
                dialog.AddLogRecord("ProflexCard: ProcessControlsTable() -> create settings:: " + e);
            }

            if (show_load_tables_messages)
            {
                String str_mess = "CARD: code = " + code + ": ProcessControlsTable(): ";
                
                for (String s1 : control_table_list)
                {
                    str_mess += s1;
                    str_mess += "\n\r";
                }
                    
                    System.out.println(str_mess);
                    dialog.AddLogRecord(str_mess);
            }
        }
        catch (Exception e)
        {
            System.out.println("ProflexCard: ProcessControlsTable(): " + e );
            dialog.AddLogRecord("ProflexCard: ProcessControlsTable(): " + e );
        }
        
    }
    
    // метод загружает настройки мониторинга для всех тумблеров карты
    
    public void LoadMonitoringSettings()
    {
        try
        {
            int j = 0;

            // An exception from one setting stops loading for the settings after it.
            for (j=0; j<proflexSettings.size(); j++)
            {
                ProflexSetting curr_setting = this.proflexSettings.get(j);
                curr_setting.LoadSettings();
            }

        }
        catch (Exception e)
        {
            System.out.println("ProflexCard: LoadMonitoringSettings(): " + e );
            dialog.AddLogRecord("ProflexCard: LoadMonitoringSettings(): " + e);
        }
    }

    // удаляет из файла настроек мониторинга записи для слота карты с другим кодом
    
    public synchronized void RemoveOldMonitoringRecords()
    {
       // The lock is this card only, so rewrites of the shared file by other ProflexCard objects
       // are not ordered by it.
       if (code == 0) return;
       
        if (!have_default_alarms_file) 
        {
            return;
        }
        
        // IP карты для поиска блока в файле настроек
        String card_ip_str = ipAddress.toString();
        
        ArrayList<String> fileStrings = new ArrayList<String>();
        
		// открываем файл и заносим его содержание в массив
		try
		{
            // Empty lines are dropped; every other line is written back below. A read error
            // leaves the file as it is.
            FileReader fileReader = new FileReader(DEFAULT_MONITORING_SETTINGS_FILENAME);
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            String s;

            // непосредственно чтение файла
            try
            {
                while ((s = bufferedReader.readLine()) != null)
                {
                    if (s.length()==0) continue;
                    fileStrings.add(s);
                }
                fileReader.close();
            }
            catch (Exception e)
            {
                System.out.println("GUI.RemoveOldMonitoringRecords() -> monitoring file read: " + e );
                dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> monitoring file read : " + e );
                return;
            }

            int i = 0, j = 0, k = 0;

            boolean is_other_records_for_rack = false;
			// ищем блок с общим ip нашей карты
			try
			{
                int found_ip_line_index = 0;
                            
				for (i=0;i<fileStrings.size();i++)
				{
					s = fileStrings.get(i);     // например, [1.0.13.245]
					if ( ((s.charAt(0)=='[')&&(s.charAt(s.length() - 1)==']')) )
					{
						s = s.replaceAll(" ","");
						String file_ip = s.substring(1, s.length()-1);
						if (file_ip.equals(card_ip_str) )
						{
							// нашли IP нашей карты в файле
							found_ip_line_index = i;
							// проверяем, есть ли другие записи для данного ip
							try
							{
								// идем дальше от текущего имени
								for (j=(i+1); j<fileStrings.size(); j++)
								{

									String s_block = fileStrings.get(j);
									if ( (s_block.charAt(0)=='[')&&(s_block.charAt(s_block.length() - 1)==']') )
										break; // достигли начала блока - выходим

									// далее удаляем все пробелы
									s_block = s_block.replaceAll(" ","");
									// A record is at least 10 ';'-separated decimal fields: field
									// 0 is the slot and field 9 the card code. A short or
									// non-numeric record throws and ends the scan of this block,
									// keeping removals made so far.
									String splitted[] = s_block.split(";");

									int table[] = new int[10];
									for (k=0; k<10; k++)
									{
										table[k]=Integer.parseInt(splitted[k]);
										if (splitted[k]=="0") table[k]=0;
									}
									if ( (table[0]==this.slot)&&(table[9]!=this.code) )
									{
										// если slot совпал, а код карты нет, надо удалить строку
										System.out.println("GUI.RemoveOldMonitoringRecords() -> removing (slot = ok, code mismatch): " + fileStrings.get(j));
										dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> removing (slot = ok, code mismatch): " + fileStrings.get(j));
										fileStrings.remove(j);
										// Steps back so the line that moved into position j is not
										// skipped.
										j--;
									}
									else
									{
										// для данного IP остаются другие записи
										is_other_records_for_rack = true;
									}
								}
								// если больше записей нет, то надо удалить целиком данный блок
								if (!is_other_records_for_rack)
								{
									// The header comes before every removed record, so its index
									// is still valid here.
									fileStrings.remove(found_ip_line_index);
									System.out.println("GUI.RemoveOldMonitoringRecords() -> removing block (no more records): " + ipAddress.toString());
									dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> removing block (no more records): " + ipAddress.toString());
								}
								break;  // блок был найден
							}
							catch (Exception e)
							{
								System.out.println("GUI.RemoveOldMonitoringRecords() -> file strings record searching: " + e );
								dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> file strings record searching: " + e );
								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("GUI.RemoveOldMonitoringRecords() -> file strings block searching: " + e );
				dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> file strings block searching: " + e );
			}
		}
		catch (Exception e)
		{
			System.out.println("GUI.RemoveOldMonitoringRecords() -> monitoring file read: " + e );
			dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> monitoring file read : " + e );
		}

		//-----------------------------------------------------------
		// сохраняем файл с настройками
		try
		{
            // The file is rewritten from fileStrings whenever this point is reached, also after a
            // failed search above.
            FileOutputStream fileOutputStream = new FileOutputStream(DEFAULT_MONITORING_SETTINGS_FILENAME);
            BufferedWriter bufferedWriter =
					new BufferedWriter(new OutputStreamWriter(fileOutputStream, "Cp1251"));

			try {
				int i = 0;
				for (i = 0; i < fileStrings.size(); i++) {
					String line = fileStrings.get(i);
					bufferedWriter.write(line);
					bufferedWriter.newLine();
				}
				bufferedWriter.flush();
			} catch (IOException ex) {
				System.out.println("GUI.RemoveOldMonitoringRecords() -> monitoring file write : " + ex );
				dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> monitoring file write : " + ex );
			} finally {
				try {
					bufferedWriter.close();
				} catch (IOException ex) {
					System.out.println("GUI.RemoveOldMonitoringRecords() -> monitoring file close : " + ex );
					dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> monitoring file close : " + ex );
				}
				try {
					fileOutputStream.close();
				} catch (IOException ex) {
					System.out.println("GUI.RemoveOldMonitoringRecords() -> monitoring file close : " + ex );
					dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> monitoring file close : " + ex );
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("GUI.RemoveOldMonitoringRecords() -> monitoring file open : " + e );
			dialog.AddLogRecord("GUI.RemoveOldMonitoringRecords() -> monitoring file open : " + e );
		}

		//-----------------------------------------------------------
    }

    // метод раскладывает полученную таблицу состояний по тумблерам
    
    public void SetStateTable(short[] table, int length)
    {
        // Position 0 (STATUS_LINE) must exist before any state can be applied.
        if (proflexSettings.size() == 0)
        {
            // ошибка - не обработана таблица с тумблерами
            System.out.println("ProflexCard: SetStateTable(): invalid settings list length");
            dialog.AddLogRecord("ProflexCard: SetStateTable(): invalid settings list length");
            return;
        }
        // A table of the wrong length is logged and dropped, and no switch is changed.
        if (state_table_length != length)
        {
            System.out.println("ProflexCard: SetStateTable(): invalid table length");
            dialog.AddLogRecord("ProflexCard: SetStateTable(): invalid table length");
        }
        else
        {
            try
            {
                int i = 0;
                short[] table_short = new short[proflexSettings.size()];
                // Switch i+1 takes its low byte from table[2i] and its high byte from table[2i+1].
                // For example, 0x34 and 0x12 give 0x1234.
                for (i=0;i<(proflexSettings.size()-1);i++)
                {
                    // каждое состояние тумблера собирается из двух байт таблицы
                    table_short[i+1] = 0;
                    short s1 = table[i*2+1];
                    table_short[i+1] |= ( s1&0xFF )<<8;
                    short s2 = table[i*2];
                    table_short[i+1] |= ( s2&0xFF );
                }
                // The last byte is the status line. For example, with length 7, switches use bytes
                // 0..5 and the status uses byte 6.
                short s1 = table[state_table_length-1];
                table_short[0] = 0;
                table_short[0] |= ( s1&0xFF );
                
                // таблица готова - выставляем тумблеры
                for (i=1;i<proflexSettings.size();i++)
                {
                    // Switches are set first and the status line last.
                    proflexSettings.get(i).setValue(table_short[i]);
                }
                
                // выставляем status_line
                proflexSettings.get(0).setValue(table_short[0]);
            }
            catch (Exception e)
            {
                System.out.println("ProflexCard: SetStateTable(): " + e );
                dialog.AddLogRecord("ProflexCard: SetStateTable(): " + e );
            }
        }
    }
            
            
    /**
     * Checks each switch in list order. An exception stops the check for the rest.
     */
    public void CheckMonitoringParams()
    {
        try
        {
            // проверяем параметры мониторинга по всем тумблерам
            for (ProflexSetting proflexSetting: proflexSettings)
            {
                proflexSetting.CheckMonitoringParams();
            }
        }
        catch (Exception e)
        {
            System.out.println("ProflexCard: CheckMonitoringParams(): " + e );
            dialog.AddLogRecord("ProflexCard: CheckMonitoringParams(): " + e );
        }
    }
 
    // метод для отправки всем GUI текущего состояния всех тумблеров
    public void SendGUI_AllCurrentAlarms()
    {
        try
        {
            // An exception from one setting stops sending for the settings after it.
            for (ProflexSetting setting: proflexSettings)
                setting.SendGUI_CurrentAlarmState();
        }
        catch (Exception e)
        {
            System.out.println("ProflexCard: SendGUI_AllCurrentAlarms(): " + e );
            dialog.AddLogRecord("ProflexCard: SendGUI_AllCurrentAlarms(): " + e );
        }
    }
}
