/*
   Example of using the library against a shared data server (or its stand-in in stubs/).
   Run: java -cp target/classes example/SharedDataExample.java HOST PORT [--secure]
 */
import com.valvatix.messaging.SharedData;
import com.valvatix.messaging.SharedDataImpl;

public class SharedDataExample {

	public static void main(String[] args) throws Exception {

		SharedData data = new SharedDataImpl(args[0], Integer.parseInt(args[1]), args.length > 2 && args[2].equals("--secure"));

		// a queue worked at both ends
		data.addLast("jobs", "second");
		data.addLast("jobs", "third");
		data.addFirst("jobs", "first");
		System.out.println("first in queue: " + data.first("jobs", 0));
		System.out.println("removed from the front: " + data.removeFirst("jobs", 1000));
		System.out.println("removed from the back: " + data.removeLast("jobs", 1000));

		// a single value and a counter
		data.set("greeting", "hello");
		System.out.println("value: " + data.get("greeting", 0));
		data.setInt("counter", 10);
		System.out.println("counter after increment by 5: " + data.increment("counter", 5));
		System.out.println("counter after decrement by 3: " + data.decrement("counter", 3));

		// clearing one key, then everything
		data.clear("greeting");
		data.clear();
		try {
			data.get("counter", 100);
		} catch (Exception e) {
			System.out.println("after clear, get fails: " + e.getMessage());
		}
	}
}
