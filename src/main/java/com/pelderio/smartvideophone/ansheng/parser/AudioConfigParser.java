/*
 * Pulls three tagged values out of a text payload into a ServerInfo: AudioDevHard becomes the
 * name, AudioUpPort the address and AudioDownPort the token. Each value is the text between the
 * first opening tag and the first closing tag, found with indexOf.
 */
package com.pelderio.smartvideophone.ansheng.parser;

import com.pelderio.smartvideophone05.session.ServerInfo;

public class AudioConfigParser {
    public ServerInfo parse(String data){
        ServerInfo audio = new ServerInfo();
        if(data!=null){
            try{
                String start_flag="<AudioDevHard>";
                String end_flag="</AudioDevHard>";
                String temp1;
                // When a closing tag is absent, indexOf gives -1 and substring throws; the catch
                // stops parsing there, so values set before it are kept and later ones stay at
                // ServerInfo's defaults. Example: input holding only the AudioDevHard pair yields
                // a name and nothing else.
                temp1=data.substring(data.indexOf(start_flag)
                        +start_flag.length(), data.indexOf(end_flag));
                audio.setName(temp1);
                start_flag="<AudioUpPort>";
                end_flag="</AudioUpPort>";
                temp1=data.substring(data.indexOf(start_flag)
                        +start_flag.length(), data.indexOf(end_flag));
                audio.setAddress(temp1);
                start_flag="<AudioDownPort>";
                end_flag="</AudioDownPort>";
                temp1=data.substring(data.indexOf(start_flag)
                        +start_flag.length(), data.indexOf(end_flag));
                audio.setToken(temp1);
            }catch (NullPointerException e) {
            } catch (IndexOutOfBoundsException e) {
            }catch (Exception e) {
            }
        }
        // Null data gives an empty ServerInfo, and parse errors never reach the caller.
        return audio;
    }
}
