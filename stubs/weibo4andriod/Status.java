// Stand-in for Status of the Sina weibo4android SDK (package spelled weibo4andriod): an opaque
// value; callers only pass it on.
package weibo4andriod;

public class Status {

	Status() {
	}
}
