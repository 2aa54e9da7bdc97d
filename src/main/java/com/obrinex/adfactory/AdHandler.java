/*
 * Keeps ad entities by banner id and runs one show pipeline for each id. The first addEntity for
 * an id stores a subject holding the latest entity and subscribes handleShowEvent. Later updates
 * only push into that subject, so the running pipeline uses the newest entity. Each show event
 * waits for the GDPR state, is combined with the current version and latest entity, and then
 * passes through the subclass's setOptions, the options parser and generateAdContent.
 * removeAdEntity disposes the pipeline and forgets the id.
 */
package com.obrinex.adfactory;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.obrinex.adfactory.base.BaseEntity;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.gdpr.AdFactoryGDPRHandler;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("CheckResult")
public abstract class AdHandler {
  /**
   * Snapshot of one show request: the show arguments, the version at that moment, and the latest
   * entity for the banner.
   */
  class ShowEvent{
    private final Map<String, Object> params;
    private final String version;
    private final IBaseEntity entity;

    public ShowEvent(Map<String, Object> params, String version, IBaseEntity entity) {
      this.params = params;
      this.version = version;
      this.entity = entity;
    }

    public Map<String, Object> getParams(){ return this.params;}
    public String getVersion(){ return this.version;}
    public IBaseEntity getEntity(){ return this.entity;}

  }

  protected static final String TAG = "eco-ad-factory-handler";
  private static final AdFactoryGDPRHandler gdprHandler = AdFactoryGDPRHandler.getInstance();
  /**
   * Static, so it is shared by all handlers; it holds the entity a show was most recently
   * requested for, set before any policy wait.
   */
  private static final BehaviorSubject<IBaseEntity> showingEntity = BehaviorSubject.create();

  /**
   * Keyed by banner id so that removeAdEntity can stop that id's show pipeline.
   */
  private final Map<String, Disposable> entityDisposable = new HashMap<>();
  /**
   * Subject per banner id that handleShowEvent reads with withLatestFrom; replacing its value
   * changes what later shows use.
   */
  private final Map<String, BehaviorSubject<IBaseEntity>> latestEntity = new HashMap<>();
  protected BehaviorSubject<Activity> activity;
  protected Map<String, IBaseEntity> entities = new HashMap<>();

  public AdHandler(BehaviorSubject<Activity> activity) {
    this.activity = activity;
  }

  protected abstract Observable<Map<String, Object>> setOptions(
      IBaseEntity entity,
      Map dict,
      String version
  );

  protected abstract Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster options);

  protected Observable<AdOptionsCluster> parseOptions(Map<String, Object> mapCustomOptionsItems,
      AdOptionsParser parser,
      AdOptionsCluster options) {
    return parser.optionsWithDictionary(mapCustomOptionsItems, options);
  }

  /**
   * Works by mutating mapConfig, creating an empty nested map under optionsName if needed and
   * merging mapOptions into it; for example, {} with name "x" and options {a:1} becomes {x:{a:1}}.
   * The return value is always null, so callers must read mapConfig.
   */
  protected Map<String, Object> setOptionsItemToConfig(
      String optionsName,
      Map<String, Object> mapOptions,
      Map<String, Object> mapConfig) {
    if (!mapConfig.containsKey(optionsName)) {
      mapConfig.put(optionsName, new HashMap<String, Object>());
    }

    Map<String, Object> map = (Map<String, Object>) mapConfig.get(optionsName);
    map.putAll(mapOptions);

    return null;
  }

  public void addEntity(
      Observable<Map<String, Object>> show,
      IBaseEntity entity,
      Observable<String> version,
      AdOptionsParser parser,
      AdOptionsCluster options) {

    // For a known banner id, the tab-joined id, update value and optional image field are built
    // only for the log line below.
    if (entities.containsKey(entity.getBannerId())) {
      //Compare previous fs entity with this fs entity
      IBaseEntity previousFsEnt = entities.get(entity.getBannerId());
      String fsEntString = entity.getBannerId() + "\t" + entity.getUpdated();
      String previousFsEntString = previousFsEnt.getBannerId() + "\t" + previousFsEnt.getUpdated();


      Class<?> entityClass = null;
      try {
        entityClass = entity.getClass();
        // The image field is read by reflection when the class declares it; if it is absent, the
        // exception is printed and the log line omits it.
        Field field = entityClass.getDeclaredField("image320x50");
        field.setAccessible(true);
        fsEntString = fsEntString + "\t" + field.get(entity);

        Class<?> previousCl = previousFsEnt.getClass();
        Field previousField = previousCl.getDeclaredField("image320x50");
        previousField.setAccessible(true);
        previousFsEntString = previousFsEntString + "\t" + previousField.get(previousFsEnt);
      } catch (NoSuchFieldException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }

      // An entity with the same update value as the stored one is ignored entirely, without
      // replacing it or touching the subject.
      if (previousFsEnt.getUpdated().equals(entity.getUpdated())) {
        return;
      }
      Logger.v("eco-ad-factory-handler", "Update item: " + fsEntString + " -> " + previousFsEntString);
    }
    entities.put(entity.getBannerId(), entity);
    // The first entity for an id gets a subject seeded with itself and a new show subscription.
    if (!latestEntity.containsKey(entity.getBannerId())) {
      Logger.v(TAG(), "latestEntity.put(" + entity.getBannerId() + ")");
      BehaviorSubject<IBaseEntity> subject = BehaviorSubject.createDefault(entity);
      latestEntity.put(entity.getBannerId(), subject);
      Disposable disposable = this.handleShowEvent(show, entity, version, parser, options);
      entityDisposable.put(entity.getBannerId(), disposable);
    } else {
      Logger.v(TAG(), "latestEntity.update(" + entity.getBannerId() + ")");
      // A later entity only updates the subject, so the existing pipeline uses it on the next
      // show.
      latestEntity.get(entity.getBannerId()).onNext(entity);
    }
  }

  protected Disposable handleShowEvent(Observable<Map<String, Object>> show, IBaseEntity entity,
      Observable<String> version,
      AdOptionsParser parser,
      AdOptionsCluster options) {

    // The pipeline switches to the computation scheduler, waits for the GDPR policy, and pairs
    // each show with the latest version and entity. A show that arrives before the version stream
    // has emitted is dropped. The subject is looked up once at subscription, so it stays tied to
    // the entity map entry of that moment.
    Disposable disposable = show
            .doOnNext(args -> showingEntity.onNext(entity))
            .observeOn(Schedulers.computation())
            .doOnNext(args -> Logger.v(TAG(), "awaitForPolicy_start->"+args))
            .flatMap(present -> awaitForPolicy(present))
            .doOnNext(args -> Logger.v(TAG(), "awaitForPolicy_stop->"+args))
            .withLatestFrom(version, latestEntity.get(entity.getBannerId()), (param, ver, ent) -> new ShowEvent(param, ver, ent))
            .doOnNext(showEvent -> Logger.v(TAG(), "stating_entity->"+entity))
            .doOnNext(showEvent -> Logger.v(TAG(), "latest_entity->"+showEvent.getEntity()))
            .flatMap(result->{
              // Options are built from the latest entity for the id, not from the entity this
              // pipeline was created with.
              return setOptions(result.getEntity(), result.getParams(), result.getVersion());
            })
            .flatMap(dict -> parseOptions(dict, parser, options))
            .doOnNext(opt -> Logger.v(TAG(), "generateAdContent"))
            .flatMap(elements -> generateAdContent(elements))
            .doOnDispose(() -> Logger.v(TAG(), "handleShowEvent disposed " + entity.getBannerId()))
            .subscribe(elements -> Logger.v(TAG(), "handleShowEvent success"), error -> {
              // An error ends this pipeline. Since addEntity for a known id only updates the
              // subject, shows for this id stop until removeAdEntity is called and the entity is
              // added again.
              Logger.e(TAG(), String.format("show error. banner_id = %s", entity.getBannerId()), error);
            });

    return disposable;
  }

  /**
   * Takes the first GDPR default-ready value. If it is false, the stream completes empty and
   * defaultIfEmpty passes source on at once. If it is true, source is emitted once for every value
   * getGdprClosed emits, so nothing passes until that stream emits.
   */
  protected <T> Observable<T> awaitForPolicy(T source){
    Logger.v(TAG(), "awaitForPolicy_in->"+source);
		return gdprHandler.getGdprDefaultReady()
            .observeOn(Schedulers.computation())
            .doOnNext(args -> Logger.v(TAG(), "awaitForPolicy_getGdprDefaultReady->"+args))
            .take(1)
            .filter(ready -> ready)
            .flatMap(ready -> gdprHandler.getGdprClosed())
            .doOnNext(args -> Logger.v(TAG(), "awaitForPolicy_getGdprClosed->"+args))
            .map(b -> source)
            .defaultIfEmpty(source)
            .doOnNext(args -> Logger.v(TAG(), "awaitForPolicy_out->"+args));
	}

  /**
   * Disposes the show subscription and drops latestEntity, so a later addEntity for the same id
   * creates a new subject and a new show subscription.
   */
  public void removeAdEntity (BaseEntity baseEntity) {
    entities.remove(baseEntity.getBannerId());
    latestEntity.remove(baseEntity.getBannerId());
    // An id may have no stored subscription, so dispose only when one exists.
    if (entityDisposable.get(baseEntity.getBannerId()) != null) {
      entityDisposable.get(baseEntity.getBannerId()).dispose();
    }
    entityDisposable.remove(baseEntity.getBannerId());
  }

  protected String TAG(){ return TAG;}

}
