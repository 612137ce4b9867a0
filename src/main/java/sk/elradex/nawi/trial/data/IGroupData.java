package sk.elradex.nawi.trial.data;

/**
 * Common interface to identify MapData and DiagramData.
 *
 */
public interface IGroupData {

}
