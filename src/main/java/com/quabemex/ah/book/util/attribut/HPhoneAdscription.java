/*
 * Looks up a two-byte value for a mobile number in the bundled asset mobliecity2.txt and returns
 * it as a string with a leading "0". getQuhao takes the number's last 11 digits. relativeOffset
 * picks a block from the second and third digits, and the fourth to seventh digits form an index
 * into that block. readFile then reads the 16-bit value stored there. A result of 0, whether from
 * an unsupported prefix, a rejected number or any exception, becomes null in processMobilePhNum.
 */
package com.quabemex.ah.book.util.attribut;

import android.content.Context;
import android.util.Log;

import com.quabemex.traffic.util.Tools;

import java.io.InputStream;

public class HPhoneAdscription 
{
	private static final String TAG = HPhoneAdscription.class.getName();
	
	private Context context = null;
     
	private static int KTY_PHNUM_FILE_VERSION_LEN = 2;
	private static int KTY_PHNUM_FILE_MAXID_LEN = 2;
	
	private static String FILENAME = "mobliecity2.txt";
	
	public HPhoneAdscription(Context c)
	{
		this.context = c;
	}
	
   /**
     * 根据电话号码查询其相应的号码归属
     * phnum存于文件mobliecity2.txt
     */
    public String getAdscription(String phnum)
    {
    	int phlen = phnum.trim().length();
    	// Only trimmed lengths of 11 or more pass, because the first test is covered by the
    	// second.
    	if ((phlen < 8) || (phlen < 11))
    		return null;
    	return processMobilePhNum(phnum.trim());
    }
    
    private String processMobilePhNum(String phnum)
    {
    	String description = null;
        int quhao = getQuhao(phnum);
        if(quhao == 0)
        {
        	return description;
        }
        else
        {
        	// For example, a value of 21 becomes "021".
        	description = "0" + quhao;
        }	        
        return description;
    } 
    
    /**
     * Each supported second digit ('3', '4', '5', '8') owns ten 20000-byte blocks that follow the
     * 4 bytes given by the two length constants, and hum picks the block within them. For flag '4'
     * and hum 2, the offset is 4 + 12 * 20000 = 240004. Any other flag returns -1.
     */
    private int relativeOffset(char flag, int hum)
    {
    	/*
    	 * 偏移思想
    	 */
    	if(flag == '3')
    		return KTY_PHNUM_FILE_VERSION_LEN + KTY_PHNUM_FILE_MAXID_LEN + (hum + 0) * 20000;
    	else if(flag == '4')
    		return KTY_PHNUM_FILE_VERSION_LEN + KTY_PHNUM_FILE_MAXID_LEN + (hum + 10) * 20000;
    	else if(flag == '5')
    		return KTY_PHNUM_FILE_VERSION_LEN + KTY_PHNUM_FILE_MAXID_LEN + (hum + 20) * 20000;
    	else if(flag == '8')
    		return KTY_PHNUM_FILE_VERSION_LEN + KTY_PHNUM_FILE_MAXID_LEN + (hum + 30) * 20000;
    	return -1;
    }   
    
    public int getQuhao(String str)
    {
    	int quhao = 0;
    	int beginOffset = 0;
    	
    	try 
        {
        	//处理区号部分偏移量
	    	String phonenumber = str.substring(str.length() - 11, str.length());
	    	
	    	if(!Tools.isGoodNumber(phonenumber)){
	    		return 0;
	    	}
	    	
	    	char[] c = phonenumber.toCharArray();  
	    	
	    	char flag = c[1];   	
	    	
	    	int hum = Integer.parseInt(String.valueOf(c[2]));
	    	int num = 0;
	    	
	    	int thgw = Integer.parseInt(String.valueOf(c[3]));
	    	int bws = Integer.parseInt(String.valueOf(c[4]));
	    	int snw = Integer.parseInt(String.valueOf(c[5]));
	    	int num78 = Integer.parseInt(String.valueOf(c[6]));
	    	
	    	// Digits four to seven form an index from 0 to 9999. For example, 13512345678 gives
	    	// flag '3', hum 5 and num 1234.
	    	num = thgw*1000 + bws*100 + snw*10 + num78;	    	
	    	
	    	int offset = relativeOffset(flag, hum);
	    	if(offset == -1)
	    	{
				return 0;
			}
	    	beginOffset = offset;
	    	
	    	// For that example the read starts at 1234 * 2 + (4 + 5 * 20000) = 102472.
	    	quhao = readFile(beginOffset, num);

        } catch (Exception e) 
        {
        	// Any failure, such as a missing asset or a non-digit character, ends here and yields
        	// 0.
        	Log.i(TAG,"read " + FILENAME + " is error!!!");
        	e.printStackTrace();
        	quhao = 0;
        }
    	return quhao;
    }   
    
    private int readFile(int offset, int num)
                throws Exception
    {
    	int quhao = 0;   	
        InputStream is = context.getAssets().open(FILENAME);
        byte []buffer = new byte[KTY_PHNUM_FILE_MAXID_LEN];
        // Each index takes two bytes, so the entry sits num * 2 bytes past the block offset.
        is.skip(num * KTY_PHNUM_FILE_MAXID_LEN + offset); 
        is.read(buffer, 0, 2);        
        // Reads a big-endian unsigned 16-bit value with buffer[0] as the high byte, so the result
        // ranges from 0 to 65535.
        quhao = buffer[1] & 0xFF;
        quhao |= ((buffer[0] & 0xFF) << 8);
        is.close();
                
        return quhao;      
     
    }
    
}
