/**
 * Type of the page-load handle that RecordedFiles and RockLoading declare; they call no member of it.
 */
public class onPageLoad {
}
