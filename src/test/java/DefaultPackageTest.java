/*
 * Tests three default-package programs by what they print or return, capturing System.out through
 * JobFiles.stdout. The day-slot test writes its fixed input file in the working directory and
 * deletes both that file and out.txt afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.PriorityQueue;

import org.junit.Test;

import com.evrovan.wisdsugg.JobFiles;

public class DefaultPackageTest {

	@Test
	public void t1PrintsHeapOrderThenPollsSmallestValueFirst() throws Exception {
		String out = JobFiles.stdout(() -> { T1.main(new String[0]); return null; });
		// %n makes the expected text use the platform line separator, which is what println
		// writes.
		assertEquals(String.format("aa1.3%ncc1.6%nbb1.5%ndd1.7%naa1.3%nbb1.5%ncc1.6%ndd1.7%n%n%n"), out);
	}

	@Test
	public void t1SetQueueAddsTheGivenItem() {
		// ItemValue orders by value, so poll returns the smallest item first; the asserts read the
		// two items that remain, in that order.
		PriorityQueue<ItemValue> queue = new PriorityQueue<ItemValue>();
		queue.add(new ItemValue("dd", 1.7f));
		queue.add(new ItemValue("bb", 1.5f));
		// bb is polled to leave one item, then ee is added.
		new T1().setQueue(queue, new ItemValue("ee", 2f), 1);
		assertEquals("dd", queue.poll().getKey());
		assertEquals("ee", queue.poll().getKey());
	}

	@Test
	public void revertReversesTheList() throws Exception {
		Revert r = new Revert();
		Revert.Item head = r.new Item("1");
		Revert.Item two = r.new Item("2");
		head.setNext(two);
		two.setNext(r.new Item("3"));
		// val and next are read reflectively by their declared names, so renaming either field
		// breaks this test.
		Field val = Revert.Item.class.getDeclaredField("val");
		Field next = Revert.Item.class.getDeclaredField("next");
		val.setAccessible(true);
		next.setAccessible(true);
		StringBuilder sb = new StringBuilder();
		// Walks from the returned head until next is null; the list 1, 2, 3 must come back as 3,
		// 2, 1.
		for (Object it = r.revert(head); it != null; it = next.get(it))
			sb.append(val.get(it));
		assertEquals("321", sb.toString());
		// A null head must give null back rather than throw.
		assertNull(r.revert(null));
	}

	@Test
	public void mapRedTestMarksTheDaysEachKeyOccursOn() throws Exception {
		// main reads part-r-009830 from, and truncates out.txt in, the working directory.
		File in = new File("part-r-009830");
		File outTxt = new File("out.txt");
		Files.write(in.toPath(), ("a\t20151201\tx\na\t20151203\tx\na\t20151203\tx\n"
				+ "b\t20160309\tx\nb\t20160310\tx\nc\t20150101\tx\nbad\n").getBytes(StandardCharsets.UTF_8));
		String out;
		try {
			out = JobFiles.stdout(() -> { MapRedTest.main(new String[0]); return null; });
		} finally {
			in.delete();
			outTxt.delete();
		}
		// 100 day slots, 20151201 to 20160309; the variance is the sum of squared deviations from
		// the float mean 0.02 (a) or 0.01 (b).
		StringBuilder a = new StringBuilder("a\t1.9600000730157001\t1");
		StringBuilder b = new StringBuilder("b\t0.990000018440187\t1");
		// For a, slots 0 and 2 are its two distinct days, and the repeated third line adds
		// nothing; for b, only the last slot of 100 is set. Key c and the malformed line give no
		// row.
		for (int i = 0; i < 100; i++) {
			a.append(i == 0 || i == 2 ? "\t1" : "\t0");
			b.append(i == 99 ? "\t1" : "\t0");
		}
		assertEquals(String.format("%s%n%s%nLoading topic.lst...OK!!!%n", a, b), out);
	}
}
