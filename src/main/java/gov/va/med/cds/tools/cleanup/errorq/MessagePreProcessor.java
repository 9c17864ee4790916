package gov.va.med.cds.tools.cleanup.errorq;

import ca.uhn.hl7v2.HL7Exception;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Preprocessing to fix problems with messages to allow parsing with HAPI.
 */
public class MessagePreProcessor {

   private static Log logger = LogFactory.getLog(MessagePreProcessor.class);

   /**
    * This method quick and dirty parsing of the MSH segment.
    * 
    * It returns the MSH,field separator and the first 23 fields of the MSH segment in an array.
    * 
    * CR Characters within a HL7 segment break this approach.
    * @param hL7Request
    * @return String array containing the segment identifier, the field separator
    *         and the following fields of the MSH segment.
    * @throws HL7Exception
    */
   public static String[] getParsedMSHSegment(String hL7Request)
         throws HL7Exception {

      // Null input fails on length() before any check. Input must be longer than 4 characters and
      // start with MSH, else HL7Exception.
      String [] parsedMSHSegment = null;
      
      if ((hL7Request.length() > 4)
            && (hL7Request.startsWith("MSH"))) {

         // The field separator is the character right after "MSH", e.g. '|' in "MSH|^~\&|...".
         int fieldCharAt = 3;
         int fieldIdentifyerCaptureStart = 4;
         
         // setup return string array that will contain all the segment and field strings
         parsedMSHSegment = new String[25];
         
         // this is the character used to split fields in the MSH segment 
         char fieldSeparator = hL7Request.charAt(fieldCharAt);
         
         // The separator sits at index 1, so array indexes match HL7 field numbers. For
         // "MSH|^~\&|LA7LAB|..." index 2 is "^~\&" and index 3 is "LA7LAB". Slots not reached stay
         // null.
         parsedMSHSegment[0] = "MSH";
         parsedMSHSegment[1] = hL7Request.substring(fieldCharAt, fieldIdentifyerCaptureStart);
         int currentFieldIndex = 2;
         int fieldStartIndex = fieldIdentifyerCaptureStart;
         
         // loop through the segment looking for the start an end of fields
         for (int i = fieldIdentifyerCaptureStart; i < hL7Request.length(); i++) {
            // A field is stored when a separator or the CR that ends the segment closes it.
            if (hL7Request.charAt(i) == fieldSeparator || hL7Request.charAt(i) == '\r') {
               // We found the separator, store the field
               parsedMSHSegment[currentFieldIndex++] = hL7Request.substring(fieldStartIndex,i);
               // Next field starts after this index
               fieldStartIndex = i + 1;
            }
            // Stops at the first CR, the end of the MSH segment; a bare LF does not stop the scan.
            if (hL7Request.charAt(i) == '\r') {
               break;
            }
            
         }

      } else {
         throw new HL7Exception("Message Invalid, HL7 messages must start with MSH");
      }
      return parsedMSHSegment;
   }
   
   /**
    * Gateway to pre-processors based on message type/sender
    * 
    * @param aHL7Request
    * @return Fixed HL7 Message
    * @throws HL7Exception
    */
   public static String preProcessHL7Message(String aHL7Request) throws HL7Exception
   {
      // MSH-3, sending application, given the indexing of getParsedMSHSegment.
      final int MSH_SENDING_APP_INDEX = 3;

      //Create array of MSH fields
      String[] parsedSegment = getParsedMSHSegment(aHL7Request);
      
      // if there is a field 3 (sending app)
      if(parsedSegment[MSH_SENDING_APP_INDEX] != null)
      {
         // Pull the sending app from MSH field 3 for testing 
         String sendingApp = parsedSegment[MSH_SENDING_APP_INDEX];
         
      
         // Test sending application for pre-processing condition
         if (sendingApp.equals("LA7LAB"))
            // filter and return Lab messages
            aHL7Request = handleEmptyLabObx5(aHL7Request);

         // Test sending application for pre-processing condition
         if (sendingApp.equals("HDRPREF") || sendingApp.equals("HDRPRES") || sendingApp.equals("HDRPPAR")) {
            // filter and return PharmAcy messages
            aHL7Request = handleRxCRinRXEorNTE(aHL7Request);
         }
      }
      
      // Messages from other senders come back unchanged.
      return aHL7Request;
   }
   
   /**
    * Remove the "" value from OBX-5 of matching lab OBX segments
    * 
    * @param hl7Message
    * @return fixed hl7Message string
    * @throws HL7Exception
    */
   private static String handleEmptyLabObx5(String hl7Message) throws HL7Exception
   {
      if (logger.isDebugEnabled()) logger.debug(" Begin.");
      
      // Matches an OBX with numeric OBX-1, empty OBX-2 and OBX-5 equal to "", e.g.
      // OBX|1||GLU|1|""|.
      String regexPattern = "OBX\\|\\d*\\|\\|[^\\|]*\\|[^\\|]*\\|\"\"\\|";
      
      Pattern pattern = Pattern.compile(regexPattern);
      Matcher matcher = pattern.matcher(hl7Message);
      
      while (matcher.find()) {
         String replacementString = matcher.toMatchResult().group();
         // Index of the first quote, two before the closing separator. OBX|1||GLU|1|""| becomes
         // OBX|1||GLU|1||.
         int idx = replacementString.lastIndexOf('|')-2;
         replacementString = replacementString.substring(0,idx) + "|";
         // replaceFirst re-finds the first match in the whole string, the one just found because
         // the matcher restarts at the start. quoteReplacement keeps $ or \ in the segment
         // literal.
         hl7Message = hl7Message.replaceFirst(regexPattern, Matcher.quoteReplacement(replacementString));
         // Restart on the new string; the loop ends once no OBX-5 "" remains.
         matcher = pattern.matcher(hl7Message);
      }
      
      if (logger.isDebugEnabled()) logger.debug(" End.");
      return hl7Message;
   }
   
   
   /**
    * Edit matching RX message CR characters
    * 
    * @param hl7Message
    * @return fixed hl7Message string
    * @throws HL7Exception
    */
   private static String handleRxCRinRXEorNTE(String hl7Message) throws HL7Exception
   {
      // Group 1 is either an RXE segment spread over lines up to RXR or FT1, or an NTE spread over
      // lines up to the next NTE, ORC or FT1. The leading line break is outside group 1.
      String regexPattern = "\\R((RXE(.*\\R(?!NTE))*?)(?=RXR|FT1)|(NTE(.*\\R(?!(NTE|ORC|FT1))(.*\\R)+?)(?=(NTE|ORC|FT1))))";
      return handleRxCRinSegmentRXEorNTE(hl7Message,regexPattern);
   }
   

   /**
    * Edit matching RX message CR characters
    * 
    * @param hl7Message
    * @param regexPattern
    * @return fixed hl7Message string
    * @throws HL7Exception
    */
   private static String handleRxCRinSegmentRXEorNTE(String hl7Message, String regexPattern) throws HL7Exception
   {
      if (logger.isDebugEnabled()) logger.debug(" Begin.");
      
      Pattern pattern = Pattern.compile(regexPattern);
      Matcher matcher = pattern.matcher(hl7Message);
      
      // now scan the entire message looking for RXE or NTE segments 
      while (matcher.find()) {
         
         if (logger.isDebugEnabled()) logger.info("Found RegEx match in HL7 message - checking for extra end of lines.");
         
         // The entire match pattern is group 0. 
         String regexMatch = matcher.group(1);
         
         if (logger.isDebugEnabled()) logger.debug("RegEx match: '" + regexMatch + "'");
         
         int group1Start = matcher.start(1);
         int group1End = matcher.end(1);
         
         String badPart = hl7Message.substring(group1Start, group1End);
         
         if (logger.isDebugEnabled()) logger.debug("group1 start/group1 end: " + group1Start + "/" + group1End);
         if (logger.isDebugEnabled()) logger.debug("badPart: '" + badPart + "'");
         
         // Splits on any line break; trailing empty strings are dropped.
         String[] lines = regexMatch.split("\\R");
         
         // if there were two or more lines in the match, there was at least one CR/LF in there
         if(lines.length > 1) {

            if (logger.isInfoEnabled()) logger.info("Found CR in match - fix may be needed");
         
            StringBuilder newString = new StringBuilder();
            
            for(String string : lines) {
               if (logger.isDebugEnabled()) logger.debug("splitline: '" + string + "'");
               // "RXE|1|x\rmore\r" yields ["RXE|1|x","more"], joined as "RXE|1|x more ".
               newString.append(string).append(' ');
            }
            
            // replace the last space with CR 
            newString.setCharAt(newString.lastIndexOf(" "), '\r');
            if (logger.isDebugEnabled()) logger.debug("badpart replacement: '" + newString.toString() + "'");
            // Replaces every occurrence of the bad text. Reset then rescans from the start; each
            // fix removes line breaks, and a fixed segment splits to one line, so the loop ends.
            hl7Message = hl7Message.replace(badPart, newString.toString());
            matcher.reset(hl7Message);
            
            if (logger.isInfoEnabled()) logger.info("Found CR in segment - fixed");
         }

      }
      if (logger.isDebugEnabled()) logger.debug(" End.");
      return hl7Message;
   }
}
