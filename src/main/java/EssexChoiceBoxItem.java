/** An entry of the conversion type choice box, shown by its label. */
public class EssexChoiceBoxItem {

    public String label;
    public int type;

    public EssexChoiceBoxItem(String label, int type){
        this.label = label;
        this.type = type;
    }

    @Override public String toString(){
        return label;
    }
}
