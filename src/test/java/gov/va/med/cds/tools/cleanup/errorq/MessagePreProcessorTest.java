/*
 * Checks MessagePreProcessor. It splits the MSH segment into an array indexed by HL7 field number
 * and throws HL7Exception when the MSH is missing or bare. It removes "" from OBX-5 only when the
 * sending application is LA7LAB. It joins RXE and NTE text that was broken across carriage returns
 * back into one segment.
 */
package gov.va.med.cds.tools.cleanup.errorq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.HL7Exception;

public class MessagePreProcessorTest {

   private static final String LAB_MSH = "MSH|^~\\&|LA7LAB|500|HDR|200|20250101120000||ORU^R01|CTRL1|P|2.4\r";

   @Test
   public void mshFieldsStandAtTheirHl7Numbers() throws Exception {
      String[] msh = MessagePreProcessor.getParsedMSHSegment(LAB_MSH + "PID|1\r");
      // Index 1 holds the field separator itself, which lines every later index up with its HL7
      // field number. The empty MSH-8 stays "" rather than null.
      assertArrayEquals(new String[] {"MSH", "|", "^~\\&", "LA7LAB", "500", "HDR", "200",
            "20250101120000", "", "ORU^R01", "CTRL1", "P", "2.4", null},
            Arrays.copyOf(msh, 14));

      assertThrows(HL7Exception.class, () -> MessagePreProcessor.getParsedMSHSegment("PID|1|x\r"));
      assertThrows(HL7Exception.class, () -> MessagePreProcessor.preProcessHL7Message("MSH"));
   }

   @Test
   public void labObx5EmptyQuotesAreRemovedForLa7labOnly() throws Exception {
      String body = "OBX|1||GLU|1|\"\"|mg\rOBX|2|NM|K|1|4.1|mmol\rOBX|3||NA|1|\"\"|\r";
      // Only an OBX-5 that is exactly "" is emptied. The real value 4.1 and the empty trailing
      // field of OBX 3 stay as they are.
      assertEquals(LAB_MSH + "OBX|1||GLU|1||mg\rOBX|2|NM|K|1|4.1|mmol\rOBX|3||NA|1||\r",
            MessagePreProcessor.preProcessHL7Message(LAB_MSH + body));

      String other = LAB_MSH.replace("LA7LAB", "OTHER") + body;
      assertEquals(other, MessagePreProcessor.preProcessHL7Message(other));
   }

   @Test
   public void messageWithoutSendingAppComesBackUnchanged() throws Exception {
      // With no MSH-3 present, the message is returned unchanged rather than rejected.
      assertEquals("MSH|^~\\&\rPID|1\r", MessagePreProcessor.preProcessHL7Message("MSH|^~\\&\rPID|1\r"));
   }

   @Test
   public void pharmacyRxeAndNteLineBreaksAreJoined() throws Exception {
      String msh = "MSH|^~\\&|HDRPRES|500|HDR|200|20250101130000||RDE^O11|CTRL2|P|2.4\r";
      // A piece after a carriage return that doesn't start a segment is joined to the RXE or NTE
      // before it with a space. "Take with\rfood" becomes "Take with food", and the three-piece
      // NTE becomes one line.
      String sent = msh + "ORC|NW|1\rRXE|1^BID|123^ASPIRIN|81||TAB|Take with\rfood\rRXR|PO\r"
            + "ORC|NW|2\rRXE|1^QD|456^LISINOPRIL\rNTE|1||Watch blood\rpressure\rdaily\rORC|NW|3\r";
      assertEquals(msh + "ORC|NW|1\rRXE|1^BID|123^ASPIRIN|81||TAB|Take with food\rRXR|PO\r"
            + "ORC|NW|2\rRXE|1^QD|456^LISINOPRIL\rNTE|1||Watch blood pressure daily\rORC|NW|3\r",
            MessagePreProcessor.preProcessHL7Message(sent));
   }
}
