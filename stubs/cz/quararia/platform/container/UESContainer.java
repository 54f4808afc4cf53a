/*
 * Stand-in for the platform's UES container, which can't be had here: it hands on to Spring's context.
 */
package cz.quararia.platform.container;

import cz.quararia.platform.commons.logging.UESLogger;
import cz.quararia.platform.container.annotations.Inject;
import cz.quararia.platform.container.annotations.UESComponent;

import javax.inject.Named;

import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ReflectionUtils;

/**
 * Creates the @UESComponent classes under cz.quararia.platform and the deployment's components given by
 * its caller, fills their @Inject and UESLogger fields and runs their @PostConstruct methods.
 */
public class UESContainer {

	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

	private int components;

	public UESContainer register(Object component) {
		return register(component.getClass().getName() + "#" + components, component);
	}

	@SuppressWarnings("unchecked")
	public UESContainer register(String name, Object component) {
		components++;
		context.registerBean(name, (Class<Object>) component.getClass(), () -> component);
		return this;
	}

	public UESContainer start() {
		AutowiredAnnotationBeanPostProcessor injector = new AutowiredAnnotationBeanPostProcessor();
		injector.setAutowiredAnnotationType(Inject.class);
		injector.setRequiredParameterName("optional");
		injector.setRequiredParameterValue(false);
		injector.setBeanFactory(context.getBeanFactory());
		context.getBeanFactory().addBeanPostProcessor(injector);
		context.getBeanFactory().addBeanPostProcessor(new InstantiationAwareBeanPostProcessor() {
			@Override
			public boolean postProcessAfterInstantiation(Object bean, String beanName) {
				ReflectionUtils.doWithFields(bean.getClass(), field -> {
					Named named = field.getAnnotation(Named.class);
					ReflectionUtils.makeAccessible(field);
					ReflectionUtils.setField(field, bean, UESLogger.getLogger(named != null ? named.value() : bean.getClass().getName()));
				}, field -> field.getType() == UESLogger.class);
				return true;
			}
		});
		ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(UESComponent.class));
		scanner.scan("cz.quararia.platform");
		context.refresh();
		return this;
	}

	public <T> T getComponent(Class<T> type) {
		return context.getBean(type);
	}
}
