/*
 * Reads trap settings from core_config.conf, listens for incoming SNMP notifications, and sends
 * SNMP traps to a configured destination. The constructor reads the host address, the destination
 * address and the enterprise OID, each through its own GetSetting method that rescans the file. It
 * then builds an Snmp session over a UDP transport and registers a responder that prints each
 * notification. Start runs this thread, whose run only sleeps, and then calls send once. SendTrap
 * builds a version1 trap from an int array and sends it over the same session and transport.
 */
package unnamed;

import java.io.IOException;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Extends Thread only so Start can run an idle loop; send and SendTrap run on whichever thread
 * calls them.
 */
public class TrapSocket extends Thread {

/**
 * Set once in the constructor and shared by the responder registration and both send methods.
 */
private Snmp snmp = null;    
   MainDialog dialog;
   /**
    * Read from core_config.conf once per instance, in the constructor once dialog is assigned, so
    * that a read error reaches the log.
    */
   String str_addr;
   /**
    * Parsed from the trap_host setting; the responder is registered on this address.
    */
   private Address targetAddress;
   
   String str_dest_addr;
   /**
    * Parsed from trap_dest; the INFORM and every trap are sent here.
    */
   public Address destAddress;
   
   /**
    * Dotted OID text that SendTrap uses both as the trap's enterprise and as the prefix of the
    * binding's OID.
    */
   String enterprise_oid;
 
/**
 * Passed to every snmp.send call, so outgoing messages leave through this UDP mapping.
 */
private TransportMapping transport = null;
 

/**
 * Order matters: dialog is set before any GetSetting call, because their error handlers log
 * through it. A setting missing from the file comes back as null and is passed to
 * GenericAddress.parse as it is.
 */
public TrapSocket(MainDialog dlg) throws Exception
{
    this.dialog = dlg;
    str_addr = GetSetting_HostAddress();
    targetAddress = GenericAddress.parse(str_addr);
    str_dest_addr = GetSetting_DestAddress();
    destAddress = GenericAddress.parse(str_dest_addr);
    enterprise_oid = GetSetting_EnterpriseOID();
    transport = new DefaultUdpTransportMapping(); 
    snmp = new Snmp(transport);	

    // For each notification this prints the PDU, the sender's full address and its host part. Any
    // failure, including a source address that is not a UdpAddress, ends in the catch with a fixed
    // message and is only printed.
    CommandResponder trapPrinter = new CommandResponder()
		    {
            	public synchronized void processPdu(CommandResponderEvent e)
            	{
                    try
                    {
            	 	PDU command = e.getPDU();

                        UdpAddress udpHostAddress = (UdpAddress) e.getStateReference().getAddress();
                        String source_address = udpHostAddress.toString();
                        String source_host = udpHostAddress.getInetAddress().getHostAddress().toString();

                if(command != null)
                {
                    System.out.println("SNMP Trap received: " + command.toString());                    
                    System.out.println("SNMP Trap received: " + source_address);
                    System.out.println("SNMP Trap received: " + source_host);
                }
                    }
                    
                    catch(Exception ee)
                    {
                    System.out.println("SNMP Trap received: INVALID TRAP v2");
                    }
            	}
		    };

            snmp.addNotificationListener(targetAddress, trapPrinter);    
    
    
}


    /**
     * Returns the text after "= " on the first line named "trap_host " before the file's first
     * empty line, or null if there is none or reading fails. For "trap_host = x", '=' is at index
     * 10, the name is the first ten characters and the value starts at index 12.
     */
    public String GetSetting_HostAddress()
    {
        try
        {
        java.io.FileReader      fr = null;
        String          s;
        java.io.BufferedReader  br = null;

        // opening the file
        fr = new java.io.FileReader ("core_config.conf");
        br = new java.io.BufferedReader (fr);

        // read the contents up to the first empty line
        while ((s = br.readLine()) != null && s.length() > 0) 
        {
             int i = 0;
             int pos = 0;
             for(i = 0; i < s.length(); i++)
             {
                 char ch = s.charAt(i);
                 if(ch == '=')
                 {
                     pos = i;
                     break;
                 }
             }

             String setting_name = s.substring(0, pos);
             // A line with no '=' leaves pos at 0, so its name is empty. A line too short to hold
             // a value after "= " is skipped.
             if(pos + 2 > s.length()) continue;
             String setting_value = s.substring(pos + 2, s.length());

             // The name keeps the space before '=', so a line written "trap_host=x" does not
             // match.
             if(setting_name.equals("trap_host "))
             {
                fr.close();
                return setting_value;     
             }
	}
        
        fr.close();
        }
        
        catch(Exception e)
        {
         System.out.println("TrapSocket: GetSetting_HostAddress(): " + e);
         dialog.AddLogRecord("TrapSocket: GetSetting_HostAddress(): " + e);   
        }
        
    return null;
    }
    
    /**
     * Same scan, matching "enterprise_oid ". For "enterprise_oid = 1.2.3", '=' is at index 15 and
     * the value read from index 17 is "1.2.3".
     */
    public String GetSetting_EnterpriseOID()
    {
        try
        {
        java.io.FileReader      fr = null;
        String          s;
        java.io.BufferedReader  br = null;

        // opening the file
        fr = new java.io.FileReader ("core_config.conf");
        br = new java.io.BufferedReader (fr);

        // read the contents up to the first empty line
        while ((s = br.readLine()) != null && s.length() > 0) 
        {
             int i = 0;
             int pos = 0;
             for(i = 0; i < s.length(); i++)
             {
                 char ch = s.charAt(i);
                 if(ch == '=')
                 {
                     pos = i;
                     break;
                 }
             }

             String setting_name = s.substring(0, pos);
             if(pos + 2 > s.length()) continue;
             String setting_value = s.substring(pos + 2, s.length());

             if(setting_name.equals("enterprise_oid "))
             {
                fr.close();
                return setting_value;     
             }
	}
        
        fr.close();
        }
        
        catch(Exception e)
        {
         System.out.println("TrapSocket: GetSetting_EnterpriseOID(): " + e);
         dialog.AddLogRecord("TrapSocket: GetSetting_EnterpriseOID(): " + e);   
        }
        
    return null;
    }    

    /**
     * Same scan again, matching "trap_dest "; the first matching line wins.
     */
    public String GetSetting_DestAddress()
    {
        try
        {
        java.io.FileReader      fr = null;
        String          s;
        java.io.BufferedReader  br = null;

        // opening the file
        fr = new java.io.FileReader ("core_config.conf");
        br = new java.io.BufferedReader (fr);

        // read the contents up to the first empty line
        while ((s = br.readLine()) != null && s.length() > 0) 
        {
             int i = 0;
             int pos = 0;
             for(i = 0; i < s.length(); i++)
             {
                 char ch = s.charAt(i);
                 if(ch == '=')
                 {
                     pos = i;
                     break;
                 }
             }

             String setting_name = s.substring(0, pos);
             if(pos + 2 > s.length()) continue;
             String setting_value = s.substring(pos + 2, s.length());

             if(setting_name.equals("trap_dest "))
             {
                fr.close();
                return setting_value;     
             }
	}
        
        fr.close();
        }
        
        catch(Exception e)
        {
         System.out.println("TrapSocket: GetSetting_DestAddress(): " + e);
         dialog.AddLogRecord("TrapSocket: GetSetting_DestAddress(): " + e);   
        }
        
    return null;
    }     
 
 
/**
 * Sends a fixed pair to destAddress: an INFORM whose single binding has an OID and no value, then
 * an enterprise-specific version1 trap with one string binding. Both use one target whose version
 * is switched between the sends, so the two send calls must stay in this order.
 */
public void send() 
{
	
       CommunityTarget c_target = new CommunityTarget();
       c_target.setCommunity(new OctetString("public"));
       c_target.setAddress(destAddress);
       // The INFORM below goes out as version2c, the v1 trap as version1.
       c_target.setVersion(SnmpConstants.version2c);
 
       PDU pdu = new PDU();

        pdu.setType(PDU.INFORM);
        pdu.addOID(new VariableBinding(new OID(".1.3.6.1.4.1.27500.2.100.1")));


        String Oid_1 = ".1.3.6.1.4.1.27500.2.100";
        String ipAddress = "192.168.2.29";       
        
       PDUv1 pdu_1 = new PDUv1();
       pdu_1.setType(PDU.V1TRAP);
       pdu_1.setEnterprise(new OID(Oid_1));
       pdu_1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
       pdu_1.setSpecificTrap(1);
       pdu_1.setAgentAddress(new IpAddress(ipAddress));

       VariableBinding vb_1 = new VariableBinding(new OID(".1.3.6.1.4.1.27500.2.100.1"), new OctetString("some_var"));       
        pdu_1.add(vb_1);
 
try {
 
   snmp.send(pdu, c_target, transport);
   System.out.println("SNMP Trap sent v2c: " + pdu.toString());
   dialog.AddLogRecord("SNMP Trap v2csent:" + pdu.toString());
   
   c_target.setVersion(SnmpConstants.version1);
   snmp.send(pdu_1, c_target, transport);
   System.out.println("SNMP Trap sent v1: " + pdu_1.toString());
   dialog.AddLogRecord("SNMP Trap sent v1:" + pdu_1.toString());   
 
}
catch (IOException ex2) {
    // Both sends share this try, so an IOException from the INFORM also skips the v1 trap.
    ex2.printStackTrace();
    dialog.AddLogRecord("TrapSocket.send(): " + ex2);
 }
	
}    

/**
 * Values 0 to 3 of data are the agent IPv4 octets and 4 to 8 are appended to the enterprise OID;
 * value 9, the reading that ProflexRack.Send_Trap adds, is not sent.
 */
public void SendTrap(int[] data)
{
       CommunityTarget c_target = new CommunityTarget();
       c_target.setCommunity(new OctetString("public"));
       c_target.setAddress(destAddress);
       c_target.setVersion(SnmpConstants.version1);
 
       // data needs at least nine elements; a shorter array throws ArrayIndexOutOfBoundsException,
       // which the IOException handler does not catch.
       int i = 0;

       PDUv1 pdu = new PDUv1();
       pdu.setType(PDU.V1TRAP);
       pdu.setEnterprise(new OID(enterprise_oid));
       pdu.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
       pdu.setSpecificTrap(1); 
       
       byte[] ip = new byte[4];
       // The cast keeps only the low 8 bits: 192 becomes byte -64 but still encodes octet 192, and
       // 257 becomes octet 1.
       for(i = 0; i < 4; i++)
           ip[i] = (byte)data[i];
       
       pdu.setAgentAddress(new IpAddress(ip));       

       OID oid_full = new OID(enterprise_oid); 
       // With enterprise_oid 1.2.3 and data[4..8] = 2,3,4,5,6, the full OID is 1.2.3.1.2.3.4.5.6,
       // while the string below has no 1 after the prefix.
       oid_full.append(1);
       oid_full.append(data[4]);
       oid_full.append(data[5]);
       oid_full.append(data[6]);
       oid_full.append(data[7]);
       oid_full.append(data[8]);
       
       // With the same values this gives "Switch 1.2.3.2.3.4.5.6".
       String data_str = "Switch " + enterprise_oid + "." + String.valueOf(data[4]) + "." + String.valueOf(data[5]) + "." +
        String.valueOf(data[6]) + "." + String.valueOf(data[7]) + "." + String.valueOf(data[8]);
    
       // The binding is keyed by oid_full.
       VariableBinding vb_1 = new VariableBinding(oid_full, new OctetString(data_str));       
        
       pdu.add(vb_1);
 
        try {
 
           // Only an IOException from sending is caught; it is printed and logged, and the trap is
           // not retried.
           snmp.send(pdu, c_target, transport);
           System.out.println("SNMP Trap sent: " + pdu.toString());
           dialog.AddLogRecord("SNMP Trap sent:" + pdu.toString());
 
        } catch (IOException ex2) {
            ex2.printStackTrace();
            dialog.AddLogRecord("TrapSocket.SendTrap(): " + ex2);
         }
	     
    
}
    
    
/**
 * Starts the idle thread first, then sends the fixed INFORM and trap once on the calling thread;
 * the printed 0 shows that send has returned.
 */
public void Start() throws Exception 
{
    setPriority(3);
    start();

    	send();    
        System.out.println(0);
}

// keeps the thread alive
public void run()
{
    // Each sleep lasts 1,000,000 ms, about 16.7 minutes. An interruption is printed and the loop
    // sleeps again, so run never returns.
    while(true)
        {
            try
            {    
            sleep(1000000);

 }
 catch(Exception e)
 {
 e.printStackTrace();
 }
 
        }
        
    }    

}
