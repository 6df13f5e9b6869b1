import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes a stack as a folder of minimal DICOM files (explicit VR little endian,
 * 16-bit unsigned), one per slice, carrying the header values the commands read.
 */
class DicomSeries {

	static File write(File dir, short[][] slices, int columns, int rows, double diameter) throws IOException {
		for (int z = 0; z < slices.length; z++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[128]);
			out.write("DICM".getBytes(StandardCharsets.US_ASCII));
			text(out, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
			text(out, 0x0008, 0x0060, "CS", "CT");
			text(out, 0x0018, 0x0050, "DS", "1.0");
			text(out, 0x0018, 0x1100, "DS", String.valueOf(diameter));
			text(out, 0x0020, 0x0013, "IS", String.valueOf(z + 1));
			number(out, 0x0002, 1);
			text(out, 0x0028, 0x0004, "CS", "MONOCHROME2");
			number(out, 0x0010, rows);
			number(out, 0x0011, columns);
			number(out, 0x0100, 16);
			number(out, 0x0101, 16);
			number(out, 0x0102, 15);
			number(out, 0x0103, 0);
			tag(out, 0x7FE0, 0x0010, "OW");
			out.write(new byte[2]);
			int length = slices[z].length * 2;
			out.write(new byte[] {(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)});
			for (short v : slices[z]) out.write(new byte[] {(byte) v, (byte) (v >> 8)});
			try (FileOutputStream file = new FileOutputStream(new File(dir, String.format("slice%03d.dcm", z + 1)))) {
				out.writeTo(file);
			}
		}
		return dir;
	}

	private static void tag(ByteArrayOutputStream out, int group, int element, String vr) {
		out.write(group);
		out.write(group >> 8);
		out.write(element);
		out.write(element >> 8);
		out.write(vr.charAt(0));
		out.write(vr.charAt(1));
	}

	/** A text element, padded to even length (UI with a zero byte, the others with a space). */
	private static void text(ByteArrayOutputStream out, int group, int element, String vr, String value) {
		if (value.length() % 2 == 1) value += vr.equals("UI") ? "\0" : " ";
		tag(out, group, element, vr);
		out.write(value.length());
		out.write(value.length() >> 8);
		out.write(value.getBytes(StandardCharsets.US_ASCII), 0, value.length());
	}

	/** An unsigned short element of group 0028. */
	private static void number(ByteArrayOutputStream out, int element, int value) {
		tag(out, 0x0028, element, "US");
		out.write(2);
		out.write(0);
		out.write(value);
		out.write(value >> 8);
	}
}
