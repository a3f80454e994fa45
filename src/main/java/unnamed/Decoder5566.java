/*
 * Frames and unframes a message body in place, using the header's data-size entry as the body
 * length. Encode5566 escapes each value 0x04 to 0x0B as 0x04 plus the value plus 8, then wraps it
 * as 05 05, two length bytes, data, two checksum bytes, 06 06. Decode5566 finds the frame, undoes
 * the escaping between the four head and four tail bytes, and writes back data and length.
 */
package unnamed;

public class Decoder5566{
	
	public void Encode5566(Message message){

		/*
		 * the length of the data part is kept in the message header at index 31
		 * */
		
		try{
			int old_length = 0;
			int new_length = 0;
			// Escaped data starts at tmp[4], leaving room for marker and length bytes; if escaping
			// overflows tmp, the index exception is caught before the message is touched.
			int[] tmp = new int[message.HEADER_SIZE + message.BODY_SIZE];
			int val = 0;
			int cnt = 0;
			
			for (int i = 0; i < tmp.length; i++){
				tmp[i] = 0x00;
			}
			
			old_length = message.GetFromHeader(message.POS_SIZE_OF_DATA);
				
			for(int i = 0; i < old_length; i++){
				val = message.GetFromBody(i);
				switch(val){
					case(0x04):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x0C;
						cnt++;
						break;
					case(0x05):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x0D;
						cnt++;
						break;
					case(0x06):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x0E;
						cnt++;
						break;
					case(0x07):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x0F;
						cnt++;
						break;
					case(0x08):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x10;
						cnt++;
						break;
					case(0x09):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x11;
						cnt++;
						break;
					case(0x0A):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x12;
						cnt++;
						break;
					case(0x0B):
						tmp[cnt+4] = 0x04;
						cnt++;
						tmp[cnt+4] = 0x13;
						cnt++;
						break;
					default:
						tmp[cnt+4] = val;
						cnt++;
						break;
				}
			}
			
			tmp[0] = 0x05;
			tmp[1] = 0x05;
			// The unescaped length goes out in two 7-bit parts, each with 0x80 set: 200 gives 0xC8
			// then 0x81.
			int lsb = ((old_length & 0x007F) | 0x80);
			int msb = ((old_length & 0x3F80) >> 7) | 0x80;
			tmp[2] = lsb;
			tmp[3] = msb;
			int ch = 0;
			// Example: body {0x05} becomes 05 05 81 80 04 0D, two checksum bytes, 06 06, so length
			// 1 becomes 10.
			new_length = cnt + 8;
			
			// Sums length bytes and escaped data; the stored checksum is the 16-bit negation of
			// that sum, each half with 0x80 set.
			for(int i = 2; i < new_length-4; i++){
				ch += tmp[i];
			}

			int inv_ch = (-ch) & 0xFFFF;
			lsb = (inv_ch & 0x00FF) | 0x80;
			msb = (inv_ch >> 7) | 0x80;
			tmp[new_length-4] = lsb;
			tmp[new_length-3] = msb;
			tmp[new_length-2] = 0x06;
			tmp[new_length-1] = 0x06;
			
			message.SetToHeader(message.POS_SIZE_OF_DATA, (short)new_length);
			
			for(int i = 0; i < new_length; i++){
				message.SetToBody(i, (short)tmp[i]);
			}

		}
		catch(Exception e){
			System.out.println("Encode5566(): " + e);
		}
	}
	
	
	public void Decode5566(Message message){

		/*
		 * the length of the data part is kept in the message header at index 31
		 * */
		
		try{
			int old_length = 0;
			int[] tmp = new int[message.HEADER_SIZE + message.BODY_SIZE];
			int val1 = 0;
			int val2 = 0;
			int cnt = 0;
			boolean have55 = false;
			boolean have66 = false;
			
			for (int i = 0; i < tmp.length; i++){
				tmp[i] = 0x00;
			}
			
			for(int i = 0; i < message.BODY_SIZE; i++){
				if (message.GetFromBody(i) == 0x05){
					if (message.GetFromBody(i+1) == 0x05) {
						have55 = true;
						break;
					}
				}
			}
			
			for(int i = 0; i < message.BODY_SIZE; i++){
				if (message.GetFromBody(i) == 0x06){
					if (message.GetFromBody(i+1) == 0x06) {
						have66 = true;
						break;
					}
				}
			}
			
			if ((have55) && (have66)){
				for(int i = 0; i < message.BODY_SIZE; i++){
					if (message.GetFromBody(i) == 0x06){
						if (message.GetFromBody(i+1) == 0x06) {
							// Markers are 0x05, length and checksum bytes carry 0x80, and escaped
							// data holds no 0x06, so in an Encode5566 frame the first 06 06 pair
							// is the trailer.
							old_length = i + 2;
							break;
						}
					}
				}
				
				for(int i = 4; i < old_length - 4; i++){
					val1 = message.GetFromBody(i);
					if(val1 == 0x04){
						val2 = message.GetFromBody(i+1);
						// A 0x04 followed by anything outside 0x0C to 0x13 matches no case; the
						// 0x04 is dropped and the next value is read normally.
						switch(val2){
							case(0x0C):
								tmp[cnt] = 0x04;
								cnt++;
								i++;
								break;
							case(0x0D):
								tmp[cnt] = 0x05;
								cnt++;
								i++;
								break;
							case(0x0E):
								tmp[cnt] = 0x06;
								cnt++;
								i++;
								break;
							case(0x0F):
								tmp[cnt] = 0x07;
								cnt++;
								i++;
								break;
							case(0x10):
								tmp[cnt] = 0x08;
								cnt++;
								i++;
								break;
							case(0x11):
								tmp[cnt] = 0x09;
								cnt++;
								i++;
								break;
							case(0x12):
								tmp[cnt] = 0x0A;
								cnt++;
								i++;
								break;
							case(0x13):
								tmp[cnt] = 0x0B;
								cnt++;
								i++;
								break;
						}
					}
					else{
						tmp[cnt] = val1;
						cnt++;
					}
				}
				
				// Clears the whole old frame, since the decoded data is shorter and would
				// otherwise leave frame bytes after it.
				for(int i = 0; i < old_length; i++){
					message.SetToBody(i, (short)0);
				}
				
				message.SetToHeader(message.POS_SIZE_OF_DATA, (short)cnt);
				
				for(int i = 0; i < cnt; i++){
					message.SetToBody(i, (short)tmp[i]);
				}
			}
			else
			{
				message.ZeroMessage();
			}


		}
		catch(Exception e){
			System.out.println("Decode5566(): " + e);
		}
	}
}
